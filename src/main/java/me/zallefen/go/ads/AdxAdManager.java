/*
 * Wraps four Google Mobile Ads types behind AdProvider: a regular and a high-eCPM interstitial, a
 * rewarded ad and a native ad. loadAds builds the ad objects and their callbacks without fetching,
 * and requestAds starts the fetches, moving to the main thread through a Handler. Each failed load
 * schedules a retry whose delay doubles up to five minutes. tryShow shows the first ready type in
 * a fixed order and keeps the caller as the listener that every later ad callback reports to. Each
 * close triggers a new request, so a fresh ad is fetched after every show.
 */
package me.zallefen.go.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Timer;

import me.zallefen.go.R;
import me.zallefen.go.ui.NativeAdActivity;
import me.zallefen.go.util.BitFlags;

public class AdxAdManager implements AdProvider, NativeAdActivity.NativeAdListener {

    protected Context context;
    protected Timer timer;
    /**
     * Main-looper handler; message codes 1 to 4 map to interstitial, rewarded, native and
     * high-eCPM requests, and serve both for thread hops and for delayed retries.
     */
    protected Handler handler;

    protected PublisherInterstitialAd interstitialAd;
    protected PublisherInterstitialAd highEcpmAd;
    protected RewardedAd rewardedAd;
    protected RewardedAdLoadCallback rewardedLoadCallback;
    protected RewardedAdCallback rewardedCallback;
    /**
     * Tracked by hand, because the rewarded path here never asks the RewardedAd whether it is
     * loading or loaded.
     */
    protected boolean rewardedLoading;
    protected boolean rewardedReady = false;
    protected AdLoader nativeLoader;
    protected UnifiedNativeAd nativeAd;
    /**
     * Set when a native ad loads, and cleared on a failed load and when showNative hands the ad
     * out.
     */
    protected boolean nativeLoaded;
    /**
     * Shared by all four ad types and replaced on every successful show, so callbacks go to
     * whichever caller showed last.
     */
    protected AdEventListener listener;

    /**
     * Retry delays in milliseconds; each doubles on a failure up to 300000 and is reset on a
     * successful load.
     */
    private long interstitialRetryDelay;
    private long highEcpmRetryDelay;
    private long rewardedRetryDelay = 30000L;
    protected long nativeRetryDelay = 20000L;

    private String interstitialId;
    private String highEcpmInterstitialId;
    private String rewardedId;
    protected String nativeId;

    /**
     * Ad unit ids come from string resources. A rewarded show casts this same context to Activity,
     * so it must be an Activity for that path.
     */
    public AdxAdManager(Context context) {
        this.context = context;
        this.interstitialId = this.context.getString(R.string.ADX_INTERSTITIAL_AD_ID);
        this.highEcpmInterstitialId = this.context.getString(R.string.ADX_HIGH_ECPM_INTERSTITIAL_AD_ID);
        this.rewardedId = this.context.getString(R.string.ADX_REWARDED_VIDEO_AD_ID);
        this.nativeId = this.context.getString(R.string.ADX_NATIVE_AD_ID);

        this.handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Calls requestAds on the main looper, so the call takes the direct branch instead
                // of posting again.
                if (msg.what == 1) {
                    requestAds(AdController.ADX_INTERSTITIAL);
                } else if (msg.what == 2) {
                    requestAds(AdController.ADX_REWARDED);
                } else if (msg.what == 3) {
                    requestAds(AdController.ADX_NATIVE);
                } else if (msg.what == 4) {
                    requestAds(AdController.ADX_HIGH_ECPM_INTERSTITIAL);
                }
            }
        };
        this.timer = new Timer();
        this.interstitialRetryDelay = 10000L;
        this.highEcpmRetryDelay = 10000L;
        this.rewardedRetryDelay = 30000L;
        this.nativeRetryDelay = 20000L;
    }

    @Override
    public void loadAds() {
        // Only builds the ad objects and their listeners; nothing is fetched until requestAds. It
        // must run before requestAds or tryShow, which dereference these objects.
        loadInterstitial();
        loadHighEcpmInterstitial();
        loadRewarded();
        loadNative();
    }

    protected void loadInterstitial() {
        this.interstitialAd = new PublisherInterstitialAd(context);
        this.interstitialAd.setAdUnitId(this.interstitialId);
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("adx", "adx interstitial ad onAdLoaded.");
                // A successful load resets the backoff, so the next failure starts again from 10
                // s.
                interstitialRetryDelay = 10000L;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("adx", "adx interstitial ad onAdFailedToLoad:" + i);

                // The retry uses the current delay, then the delay doubles: 10 s, 20 s, 40 s, 80
                // s, 160 s, then 300 s every time after.
                handler.sendEmptyMessageDelayed(1, interstitialRetryDelay);
                interstitialRetryDelay = Math.min(2 * interstitialRetryDelay, 300000L);
            }

            @Override
            public void onAdOpened() {
                Log.d("adx", "adx interstitial ad onAdOpened");

                if (listener != null) {
                    listener.onOpened(AdxAdManager.this, AdController.ADX_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClicked() {
                Log.d("adx", "adx interstitial ad onAdClicked");

                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app is also reported as a click; since markClicked only sets a flag,
                // a click followed by leaving still counts once.
                Log.d("adx", "adx interstitial ad onAdLeftApplication");

                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d("adx", "adx interstitial ad onAdClosed");

                if (listener != null) {
                    listener.onClosed(AdxAdManager.this, AdController.ADX_INTERSTITIAL, listener);
                }

                // Fetches the next interstitial as soon as one closes, so another can be ready for
                // the next show.
                requestAds(AdController.ADX_INTERSTITIAL);
            }
        });
    }

    /**
     * Works like loadInterstitial, with handler code 4 and its own backoff.
     */
    protected void loadHighEcpmInterstitial() {
        this.highEcpmAd = new PublisherInterstitialAd(context);
        this.highEcpmAd.setAdUnitId(this.highEcpmInterstitialId);
        this.highEcpmAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("adx", "adx high ecpm interstitial ad onAdLoaded.");
                highEcpmRetryDelay = 10000L;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("adx", "adx high ecpm interstitial ad onAdFailedToLoad:" + i);

                handler.sendEmptyMessageDelayed(4, highEcpmRetryDelay);
                highEcpmRetryDelay = Math.min(2 * highEcpmRetryDelay, 300000L);
            }

            @Override
            public void onAdOpened() {
                Log.d("adx", "adx high ecpm interstitial ad onAdOpened");

                if (listener != null) {
                    listener.onOpened(AdxAdManager.this, AdController.ADX_HIGH_ECPM_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClicked() {
                Log.d("adx", "adx high ecpm interstitial ad onAdClicked");

                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_HIGH_ECPM_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("adx", "adx high ecpm interstitial ad onAdLeftApplication");

                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_HIGH_ECPM_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d("adx", "adx high ecpm interstitial ad onAdClosed");

                if (listener != null) {
                    listener.onClosed(AdxAdManager.this, AdController.ADX_HIGH_ECPM_INTERSTITIAL, listener);
                }

                requestAds(AdController.ADX_HIGH_ECPM_INTERSTITIAL);
            }
        });
    }

    protected void loadRewarded() {
        // requestRewarded replaces this instance before every fetch; the two callbacks built below
        // are reused across all instances.
        this.rewardedAd = new RewardedAd(context, this.rewardedId);
        this.rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                rewardedLoading = false;
                rewardedRetryDelay = 30000L;
                rewardedReady = true;
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                rewardedReady = false;
                rewardedLoading = false;
                // Rewarded backoff starts higher: 30 s, 60 s, 120 s, 240 s, then 300 s.
                handler.sendEmptyMessageDelayed(2, rewardedRetryDelay);
                rewardedRetryDelay = Math.min(2 * rewardedRetryDelay, 300000L);
            }
        };
        this.rewardedCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                if (listener != null) {
                    listener.onOpened(AdxAdManager.this, AdController.ADX_REWARDED, listener);
                }
            }

            @Override
            public void onRewardedAdClosed() {
                if (listener != null) {
                    listener.onClosed(AdxAdManager.this, AdController.ADX_REWARDED, listener);
                }

                // The reload goes ahead because showRewarded already cleared rewardedReady and no
                // load is pending.
                requestAds(AdController.ADX_REWARDED);
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (listener != null) {
                    listener.onRewarded(AdxAdManager.this, AdController.ADX_REWARDED, listener);
                }
            }

            @Override
            public void onRewardedAdFailedToShow(int i) {

            }
        };

        // Nothing is fetched here, so the first rewarded load comes from requestRewarded.
        rewardedLoading = false;
    }

    /**
     * Builds a single AdLoader that every later native request reuses.
     */
    private void loadNative() {
        this.nativeLoaded = false;
        this.nativeAd = null;
        AdLoader.Builder builder = new AdLoader.Builder(this.context, this.nativeId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                Log.d("adx", "native_ad onUnifiedNativeAdLoaded");
                // This is the only place nativeLoaded becomes true, and showNative checks it
                // together with a non-null ad.
                nativeAd = unifiedNativeAd;
                nativeLoaded = true;
                nativeRetryDelay = 20000L;
            }
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("adx", "native_ad onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("adx", "native_ad onAdFailedToLoad i:" + i);
                nativeLoaded = false;

                // Native backoff: 20 s, 40 s, 80 s, 160 s, then 300 s.
                handler.sendEmptyMessageDelayed(3, nativeRetryDelay);
                nativeRetryDelay = Math.min(2 * nativeRetryDelay, 300000L);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("adx", "native_ad onAdLeftApplication");

                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_NATIVE, listener);
                }
            }

            @Override
            public void onAdOpened() {
                Log.d("adx", "native_ad onAdOpened");
            }

            @Override
            public void onAdClicked() {
                Log.d("adx", "native_ad onAdClicked");
                if (listener != null) {
                    listener.onClicked(AdxAdManager.this, AdController.ADX_NATIVE, listener);
                }
            }

            @Override
            public void onAdImpression() {
                // The native ad is reported as opened on its impression, not in onAdOpened.
                Log.d("adx", "native_ad onAdImpression");
                if (listener != null) {
                    listener.onOpened(AdxAdManager.this, AdController.ADX_NATIVE, listener);
                }
            }
        });

        // Native video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        this.nativeLoader = builder.build();
    }

    @Override
    public void requestAds(int flags) {
        // On the main thread loads start directly; from any other thread each requested type is
        // posted to the handler instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (BitFlags.hasFlag(flags, AdController.ADX_INTERSTITIAL)) {
                requestInterstitial();
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_HIGH_ECPM_INTERSTITIAL)) {
                requestHighEcpmInterstitial();
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_REWARDED)) {
                requestRewarded();
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_NATIVE)) {
                requestNative();
            }
        } else {
            if (BitFlags.hasFlag(flags, AdController.ADX_INTERSTITIAL)) {
                handler.sendEmptyMessage(1);
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_HIGH_ECPM_INTERSTITIAL)) {
                handler.sendEmptyMessage(4);
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_REWARDED)) {
                handler.sendEmptyMessage(2);
            }

            if (BitFlags.hasFlag(flags, AdController.ADX_NATIVE)) {
                handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Skips a new request while one is loading or a loaded ad is waiting, so the waiting ad is not
     * replaced.
     */
    private void requestInterstitial() {
        if (this.interstitialAd.isLoading() || this.interstitialAd.isLoaded()) {
            //有缓存显示
        } else {
            //直接请求
            this.interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    private void requestHighEcpmInterstitial() {
        if (this.highEcpmAd.isLoading() || this.highEcpmAd.isLoaded()) {
            //有缓存显示
        } else {
            //直接请求
            this.highEcpmAd.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    private void requestRewarded() {
        // Relies on the hand-kept flags, and builds a fresh RewardedAd for each fetch.
        if (this.rewardedLoading || this.rewardedReady) {
            //正在加载中或者已加载就绪，不重新创建
        } else {
            this.rewardedLoading = true;
            this.rewardedAd = new RewardedAd(context, this.rewardedId);
            this.rewardedAd.loadAd(new PublisherAdRequest.Builder().build(), this.rewardedLoadCallback);
        }
    }

    private void requestNative() {
        // nativeAd is cleared before a fetch, so the earlier ad cannot be handed out while the
        // next one loads.
        if (this.nativeLoader.isLoading() || this.nativeLoaded) {
            //不必重新加载
        } else {
            nativeAd = null;
            this.nativeLoader.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    /**
     * Checks types in this order: high-eCPM interstitial, interstitial, rewarded, native. It shows
     * only the first one that is ready and returns its flag, or 0. For example, with flags = 48
     * (16 | 32) and only the regular interstitial loaded, the result is 32.
     */
    @Override
    public int tryShow(int flags, AdEventListener listener) {
        int result = BitFlags.hasFlag(flags, AdController.ADX_HIGH_ECPM_INTERSTITIAL) && showHighEcpmInterstitial(listener) ? AdController.ADX_HIGH_ECPM_INTERSTITIAL : 0;

        if (result == 0 && BitFlags.hasFlag(flags, AdController.ADX_INTERSTITIAL)) {
            result = showInterstitial(listener) ? AdController.ADX_INTERSTITIAL : 0;
        }

        if (result == 0 && BitFlags.hasFlag(flags, AdController.ADX_REWARDED)) {
            result = showRewarded(listener) ? AdController.ADX_REWARDED : 0;
        }

        if (result == 0 && BitFlags.hasFlag(flags, AdController.ADX_NATIVE)) {
            result = showNative(listener) ? AdController.ADX_NATIVE : 0;
        }

        return result;
    }

    protected boolean showInterstitial(AdEventListener listener) {
        if (this.interstitialAd.isLoaded()) {
            this.listener = listener;
            this.interstitialAd.show();
            return true;
        }
        return false;
    }

    protected boolean showHighEcpmInterstitial(AdEventListener listener) {
        if (this.highEcpmAd.isLoaded()) {
            this.listener = listener;
            this.highEcpmAd.show();
            return true;
        }
        return false;
    }

    protected boolean showRewarded(AdEventListener listener) {
        // rewardedReady is cleared before the show, so the same ad is not shown twice and the
        // reload after closing is allowed to fetch.
        if (this.rewardedReady) {
            this.listener = listener;
            this.rewardedReady = false;
            // The cast throws unless the context is an Activity.
            this.rewardedAd.show((Activity) this.context, rewardedCallback);
            return true;
        }

        return false;
    }


    protected boolean showNative(AdEventListener listener) {
        if (!this.nativeLoaded || this.nativeAd == null) {
            return false;
        }

        this.listener = listener;
        // The native ad and this manager reach NativeAdActivity through ExtrasStore, not through
        // Intent extras.
        ExtrasStore.getInstance().put(NativeAdActivity.adKey, this.nativeAd);
        ExtrasStore.getInstance().put(NativeAdActivity.listenerKey, this);
        // Cleared so this native ad is handed out only once. The next one loads through
        // onNativeAdClosed.
        this.nativeLoaded = false;
        Intent intent = new Intent(this.context, NativeAdActivity.class);
        this.context.startActivity(intent);
        return true;
    }

    @Override
    public void onNativeAdClosed(UnifiedNativeAd unifiedNativeAd) {
        Log.d("adx", "native_ad onNativeAdClose");
        if (this.listener != null) {
            listener.onClosed(this, AdController.ADX_NATIVE, listener);
        }

        requestAds(AdController.ADX_NATIVE);
    }
}
