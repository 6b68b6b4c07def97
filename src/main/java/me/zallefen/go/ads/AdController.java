/*
 * Singleton that picks which ad to show across two providers and keeps per-show statistics.
 * showAds asks providers through tryShow in a priority order, the server-supplied list first and
 * then the fixed flagOrder, and records the flag that succeeded. The providers call back into this
 * object as their AdEventListener, and those callbacks stamp the standard or rewarded
 * AdStateTracker and notify the StateListener when an ad closes. loadAllProviders must run before
 * requestAds or showAds, because the providers build their ad objects there.
 */
package me.zallefen.go.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zallefen.go.server.ServerManager;
import me.zallefen.go.util.BitFlags;
import me.zallefen.go.util.DeviceInfo;

public class AdController implements AdEventListener {

    protected static int legacyFlag = 0;
    protected static int buildCode = 0;

    /**
     * Single-bit flags that are combined into masks for requestAds and showAds; each one that has
     * an entry in providerByFlag maps to exactly one provider.
     */
    public static final int MOPUB_BANNER = 1;
    public static final int MOPUB_INTERSTITIAL = 2;
    public static final int ADMOB_INTERSTITIAL = 8;

    public static final int ADX_INTERSTITIAL = 32;
    public static final int ADX_REWARDED = 64;
    public static final int ADX_NATIVE = 128;

    public static final int ADX_HIGH_ECPM_INTERSTITIAL = 16;

    public static final int ADCOLONY_REWARDED = 4096;

    public static final int APPLOVIN_REWARDED = 16384;

    /**
     * Appears in flagOrder and counts as a standard flag, but has no provider entry, so showAds
     * passes over it.
     */
    private static final int VERSION_CODE_FLAGS = 65536;

    protected static AdController instance;
    protected Context context;

    protected StateListener stateListener = null;
    /**
     * Flag of the last ad shown; the first two passes of showAds skip it so that a different ad
     * type gets a turn.
     */
    protected int currentFlag = 0;
    protected AdStateTracker standardStats;
    protected AdStateTracker rewardedStats;

    protected AdProvider[] providers;
    protected int[] flagOrder;

    protected Map<Integer, AdProvider> providerByFlag;

    protected PrimaryAdManager primaryProvider;
    protected AdxAdManager adxProvider;

    /**
     * Created lazily and not synchronized; the first caller's context is the one kept and handed
     * to both providers.
     */
    public static AdController getInstance(Context context) {
        if (instance == null) {
            instance = new AdController(context);
        }

        return instance;
    }

    protected AdController(Context context) {
        this.context = context;

        primaryProvider = new PrimaryAdManager(this.context);
        adxProvider = new AdxAdManager(this.context);

        providers = new AdProvider[]{primaryProvider, adxProvider};
        flagOrder = new int[]{MOPUB_INTERSTITIAL, APPLOVIN_REWARDED, ADX_HIGH_ECPM_INTERSTITIAL, ADCOLONY_REWARDED, MOPUB_BANNER, ADMOB_INTERSTITIAL, VERSION_CODE_FLAGS, ADX_REWARDED, ADX_INTERSTITIAL, ADX_NATIVE};
        providerByFlag = new HashMap<>();

        providerByFlag.put(MOPUB_BANNER, primaryProvider);
        providerByFlag.put(MOPUB_INTERSTITIAL, primaryProvider);
        providerByFlag.put(ADMOB_INTERSTITIAL, primaryProvider);
        providerByFlag.put(ADCOLONY_REWARDED, primaryProvider);
        providerByFlag.put(APPLOVIN_REWARDED, primaryProvider);

        providerByFlag.put(ADX_INTERSTITIAL, adxProvider);
        providerByFlag.put(ADX_HIGH_ECPM_INTERSTITIAL, adxProvider);
        providerByFlag.put(ADX_REWARDED, adxProvider);
        providerByFlag.put(ADX_NATIVE, adxProvider);

        standardStats = new AdStateTracker(false);
        rewardedStats = new AdStateTracker(true);
    }

    public static AdController peekInstance() {
        return instance;
    }

    public static int getBuildCode() {
        buildCode = 20491;
        return buildCode;
    }

    public void loadAllProviders() {
        // ExtrasStore is set up before the providers load, because AdxAdManager.showNative places
        // the native ad in it.
        ExtrasStore.init();

        for (AdProvider provider : providers) {
            provider.loadAds();
        }
    }

    /**
     * Each provider acts only on its own bits in flags and ignores the rest.
     */
    public void requestAds(int flags) {
        for (AdProvider provider : providers) {
            provider.requestAds(flags);
        }
    }

    /**
     * Makes three passes: the server's route list for the network operator, then flagOrder, both
     * skipping currentFlag, and finally currentFlag itself. For example, with flags = 34
     * (MOPUB_INTERSTITIAL | ADX_INTERSTITIAL) and currentFlag = 2, flag 2 is skipped and the ADX
     * interstitial is tried; if that is not ready, the last pass retries flag 2.
     */
    public boolean showAds(int flags, int reserved, StateListener stateListener) {
        this.stateListener = stateListener;

        // Both trackers start empty on every attempt, so their values describe only the ad shown
        // by this call.
        this.standardStats.reset();
        this.rewardedStats.reset();

        String simOperator = DeviceInfo.getNetworkOperator(this.context);
        // Depends on the ServerManager that the application's onCreate creates; a null or empty
        // list falls through to the fixed order.
        List<Integer> firstFlags = ServerManager.peekInstance().getRouteIds(simOperator);

        if (firstFlags != null && firstFlags.size() > 0) {
            for (int i = 0; i < firstFlags.size(); i++) {
                int customFlag = firstFlags.get(i);
                if (BitFlags.hasFlag(flags, customFlag)) {
                    AdProvider provider = providerByFlag.get(customFlag);
                    if (provider != null && this.currentFlag != customFlag) {
                        // tryShow returns the flag it actually showed, or 0 when nothing of that
                        // type is ready.
                        int outFlag = provider.tryShow(customFlag, this);
                        if (outFlag != 0) {
                            this.currentFlag = outFlag;
                            return true;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < this.flagOrder.length; i++) {
            int customFlag = this.flagOrder[i];
            AdProvider provider = providerByFlag.get(customFlag);

            if (provider != null && BitFlags.hasFlag(flags, customFlag) && this.currentFlag != customFlag) {
                int outFlag = provider.tryShow(customFlag, this);
                if (outFlag != 0) {
                    this.currentFlag = outFlag;
                    return true;
                }
            }
        }

        // Last resort that repeats the most recently shown type; currentFlag stays unchanged here.
        if (BitFlags.hasFlag(flags, this.currentFlag)) {
            AdProvider provider = providerByFlag.get(this.currentFlag);
            if (provider != null) {
                int outFlag = provider.tryShow(this.currentFlag, this);
                if (outFlag != 0) return true;
            }
        }

        return false;
    }

    @Override
    public void onOpened(Object provider, int flag, AdEventListener listener) {

        // An opened event stamps loadTime on the tracker for the flag's category.
        if (isStandardFlag(flag)) {
            this.standardStats.recordLoad();
        } else if (isRewardedFlag(flag)) {
            this.rewardedStats.recordLoad();
        }
    }

    @Override
    public void onClicked(Object provider, int flag, AdEventListener listener) {
        if (isStandardFlag(flag)) {
            this.standardStats.markClicked();
        } else if (isRewardedFlag(flag)) {
            this.rewardedStats.markClicked();
        }
    }

    @Override
    public void onClosed(Object provider, int flag, AdEventListener listener) {
        // A close stamps openTime, then passes the tracker to the StateListener with state 1 for
        // standard ads or 2 for rewarded ones.
        if (isStandardFlag(flag)) {
            this.standardStats.recordOpen();
            if (this.stateListener != null) this.stateListener.onStateChanged(1, this.standardStats);
        } else if (isRewardedFlag(flag)) {
            this.rewardedStats.recordOpen();
            if (this.stateListener != null) this.stateListener.onStateChanged(2, this.rewardedStats);
        }
    }

    @Override
    public void onRewarded(Object provider, int flag, AdEventListener listener) {
        // The reward event sets the rewarded tracker's closed flag; standard flags are ignored
        // here.
        if (isRewardedFlag(flag)) {
            this.rewardedStats.markClosed();
        }
    }

    /**
     * Covers every flag that is not rewarded, including VERSION_CODE_FLAGS; a flag in neither set
     * changes no tracker.
     */
    private boolean isStandardFlag(int flag) {
        return flag == MOPUB_BANNER || flag == MOPUB_INTERSTITIAL || flag == ADMOB_INTERSTITIAL || flag == VERSION_CODE_FLAGS
                || flag == ADX_INTERSTITIAL || flag == ADX_HIGH_ECPM_INTERSTITIAL || flag == ADX_NATIVE;
    }

    /**
     * Rewarded flags from all three sources share the rewarded tracker.
     */
    private boolean isRewardedFlag(int flag) {
        return flag == ADCOLONY_REWARDED || flag == APPLOVIN_REWARDED || flag == ADX_REWARDED;
    }

    /**
     * Set anew on each showAds call; it receives the tracker after an ad closes.
     */
    public interface StateListener {
        void onStateChanged(int state, AdStateTracker stateTracker);
    }
}
