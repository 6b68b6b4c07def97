/*
 * Exercises AdController's load, show and retry paths against ad SDK test doubles.
 * AdRequest.failNextLoads forces failures, and the main looper is driven by hand so delayed
 * reloads run when the test asks. setUp clears the singleton and loads every provider before each
 * test, so requestAds followed by idle() must come before any showAds expected to succeed.
 * stateListener appends each reported state, letting tests compare the whole sequence.
 */
package me.zallefen.go.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.zallefen.go.server.ServerManager;
import me.zallefen.go.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    /**
     * The flags are bit values that can be OR-ed into a single request, as in ADMOB | ADX.
     */
    static final int ADMOB = AdController.ADMOB_INTERSTITIAL, ADX = AdController.ADX_INTERSTITIAL;

    Activity activity;
    AdController ads;
    final List<Integer> states = new ArrayList<>();
    final AdController.StateListener stateListener = (state, tracker) -> states.add(state);

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() {
        // instance is reset directly so that getInstance builds a new controller bound to this
        // test's activity.
        AdController.instance = null;
        AdRequest.failNextLoads = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = AdController.getInstance(activity);
        ads.loadAllProviders();
    }

    @Test
    public void adxInterstitialShowsReportsClickAndReloads() {
        ads.requestAds(ADX);
        idle();
        assertTrue(ads.showAds(ADX, 0, stateListener));
        // Calls the click listener the SDK double holds, which reaches the controller's own click
        // handling.
        ads.adxProvider.interstitialAd.getAdListener().onAdClicked();
        idle();
        // One state is reported. The stats record load, open and click times, and the interstitial
        // is already loaded again.
        assertEquals(Arrays.asList(1), states);
        assertTrue(ads.standardStats.loadTime > 0 && ads.standardStats.openTime > 0 && ads.standardStats.clicked);
        assertTrue(ads.adxProvider.interstitialAd.isLoaded());
    }

    @Test
    public void adxRewardedShowsRewardsAndReloads() {
        ads.requestAds(AdController.ADX_REWARDED);
        idle();
        assertTrue(ads.showAds(AdController.ADX_REWARDED, 0, stateListener));
        idle();
        assertEquals(Arrays.asList(2), states);
        assertTrue(ads.rewardedStats.loadTime > 0 && ads.rewardedStats.openTime > 0 && ads.rewardedStats.closed);
        assertTrue(ads.adxProvider.rewardedReady);
    }

    @Test
    public void failedLoadsRetryWithDoublingDelay() {
        // The first attempts of both providers fail, and so do the retries after 10 s, which uses
        // up all four failures. The next retries wait 20 s, so at 29 s on the clock nothing is
        // loaded and at 30 s both are.
        AdRequest.failNextLoads = 4;
        ads.requestAds(ADMOB | ADX);
        idle();
        idleFor(10);
        idleFor(19);
        assertFalse(ads.primaryProvider.interstitialAd.isLoaded() || ads.adxProvider.interstitialAd.isLoaded());
        idleFor(1);
        assertTrue(ads.primaryProvider.interstitialAd.isLoaded() && ads.adxProvider.interstitialAd.isLoaded());
    }

    @Test
    public void showAdsFollowsFlagOrderAvoidsThenRepeatsLastFlag() {
        // Nothing has been requested yet, so nothing can be shown.
        assertFalse(ads.showAds(ADMOB | ADX, 0, stateListener));
        ads.requestAds(ADMOB | ADX);
        idle();
        // With both loaded, AdMob is shown first. Showing the same pair again moves to ADX,
        // avoiding the one just shown, and a request for ADX alone repeats it.
        assertTrue(ads.showAds(ADMOB | ADX, 0, stateListener));
        assertEquals(ADMOB, ads.currentFlag);
        idle();
        assertTrue(ads.showAds(ADMOB | ADX, 0, stateListener));
        assertEquals(ADX, ads.currentFlag);
        idle();
        assertTrue(ads.showAds(ADX, 0, stateListener));
        idle();
        assertEquals(Arrays.asList(1, 1, 1), states);
        // MoPub, AdColony and AppLovin are not part of the app.
        assertFalse(ads.showAds(AdController.getBuildCode() & ~ADMOB, 0, stateListener));
        assertFalse(ads.showAds(1 << 16, 0, stateListener)); // the version-code flag, which no provider shows
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverRouteForTheOperatorComesBeforeFlagOrder() throws Exception {
        // The operator code and the route map are process-wide statics, so the finally block
        // undoes both to keep them out of other tests.
        Field operator = DeviceInfo.class.getDeclaredField("networkOperator");
        operator.setAccessible(true);
        operator.set(null, "310");
        Field routeIds = ServerManager.class.getDeclaredField("routeIds");
        routeIds.setAccessible(true);
        Map<String, List<Integer>> routes = (Map<String, List<Integer>>) routeIds.get(ServerManager.peekInstance());
        routes.put("0", Arrays.asList(ADX, ADMOB)); // the route for operators without one of their own
        try {
            ads.requestAds(ADMOB | ADX);
            idle();
            assertTrue(ads.showAds(ADMOB | ADX, 0, stateListener));
            // The route lists ADX before AdMob, so it overrides the default order that would have
            // picked AdMob.
            assertEquals(ADX, ads.currentFlag);
        } finally {
            operator.set(null, null);
            routes.clear();
        }
    }
}
