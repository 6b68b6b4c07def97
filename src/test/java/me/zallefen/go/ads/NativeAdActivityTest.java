/*
 * Follows a native ad from request to its full-screen activity. The controller starts
 * NativeAdActivity from the host activity, the screen fills its views from the loaded ad, and a
 * countdown keeps it open until the close label appears. Once the screen has been destroyed, the
 * listener has one state and a native ad is loaded again.
 */
package me.zallefen.go.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import me.zallefen.go.R;
import me.zallefen.go.ui.NativeAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdActivityTest {

    @Test
    public void nativeAdScreenShowsAdCountsDownThenClosesAndReloads() {
        // The singleton is cleared so the controller is bound to this test's host activity.
        AdController.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdController ads = AdController.getInstance(activity);
        List<Integer> states = new ArrayList<>();
        ads.loadAllProviders();
        ads.requestAds(AdController.ADX_NATIVE);
        AdControllerTest.idle();
        assertTrue(ads.showAds(AdController.ADX_NATIVE, 0, (state, tracker) -> states.add(state)));

        // showAds started the native screen from the host activity, and the test builds the screen
        // from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<NativeAdActivity> controller = Robolectric.buildActivity(NativeAdActivity.class, intent).setup();
        NativeAdActivity screen = controller.get();
        AdControllerTest.idle();
        assertEquals("Stand-in ad headline", ((TextView) screen.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Install", ((TextView) screen.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals("Stand-in advertiser", ((TextView) screen.findViewById(R.id.ad_advertiser)).getText().toString());
        screen.findViewById(R.id.ad_call_to_action).performClick();
        // Tapping the call-to-action is recorded as a click in the standard stats.
        assertTrue(ads.standardStats.loadTime > 0 && ads.standardStats.clicked);

        TextView counter = screen.findViewById(R.id.count_down);
        // After 5 s, neither back nor a tap on the counter closes the screen. By 7 s the counter
        // shows the close label, and a tap finishes the screen.
        AdControllerTest.idleFor(5);
        screen.onBackPressed();
        counter.performClick();
        assertFalse(screen.isFinishing());
        AdControllerTest.idleFor(2);
        assertEquals(screen.getString(R.string.close_native_ad), counter.getText().toString());
        counter.performClick();
        assertTrue(screen.isFinishing());

        // The listener state and the reload are checked only after the screen has gone through
        // pause, stop and destroy.
        controller.pause().stop().destroy();
        AdControllerTest.idle();
        assertEquals(Arrays.asList(1), states);
        assertTrue(ads.adxProvider.nativeLoaded);
    }
}
