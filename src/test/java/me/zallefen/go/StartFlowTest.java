/*
 * Drives the app's launch path end to end under Robolectric against a local ApiServer. Each test
 * rebuilds the app's singletons, launches the manifest's launcher activity and follows the intent
 * it starts to MainActivity. It then checks user creation, token storage, server choice, feedback
 * submission and the VPN connect toggle. Tests that write preferences call restart() afterwards,
 * so the next start goes through onCreate again with those values. await() polls the main looper
 * because network replies arrive on other threads.
 */
package me.zallefen.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import me.zallefen.go.ads.AdController;
import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.host.ApiServer;
import me.zallefen.go.net.callback.BundleCallback;
import me.zallefen.go.net.callback.RequestCallback;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.ui.FeedbackActivity;
import me.zallefen.go.ui.FeedbackFinishActivity;
import me.zallefen.go.ui.MainActivity;
import me.zallefen.go.ui.WelcomeActivity;
import me.zallefen.go.util.FileLogger;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * The Robolectric Application is cast to the app's own class so that restart() can run its
     * onCreate again.
     */
    private final ZalleFenApplication app = (ZalleFenApplication) RuntimeEnvironment.getApplication();
    /**
     * A fresh local API double is made for each test and stopped in tearDown. Its recorded users,
     * create calls and feedback are what the tests assert on.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The server must exist before restart(), because restart passes server.url() to the app.
        server = new ApiServer();
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the app's statics outlive Robolectric's per-test Application, so they are cleared first. */
    private void restart() throws Exception {
        // Nulls the static field named instance on each of these four classes by reflection. Two
        // different classes are called ServerManager, so one of them has to be written with its
        // full package name.
        for (Class<?> c : Arrays.asList(AppPrefs.class, ServerManager.class, me.zallefen.go.core.ServerManager.class, AdController.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app.onCreate();
        // The app is pointed at this test's server only after onCreate has run.
        ApiServer.pointApp(server.url());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds, each advancing the main looper's clock by 100 ms and sleeping
        // 50 ms of real time for background threads. The wait gives up after about 10 s of real
        // sleep and returns without failing, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // Waits until the activity has started something, then takes that intent off the queue so
        // a later call sees the next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the launcher activity named in the manifest, as a launcher would, and returns the main screen it opens. */
    @SuppressWarnings("unchecked")
    private MainActivity start() throws Exception {
        // The launcher activity is looked up from the package manager rather than named, so the
        // test also covers the manifest wiring.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume.
        Activity first = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        assertTrue(first instanceof WelcomeActivity);
        assertTrue(first.findViewById(R.id.loading) != null);
        // The welcome screen must hand off to MainActivity by starting it.
        Intent next = next(first);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the exact intent the welcome screen sent.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String serverName(Activity main) {
        // Reads the label of the chosen server. The tests compare it with R.string.no_server when
        // no server could be chosen.
        return ((TextView) main.findViewById(R.id.country_name)).getText().toString();
    }

    @Test
    public void firstStartCreatesUserAndOpensMainWithServer() throws Exception {
        MainActivity main = start();
        // The first user the double creates is u1, and the token it issued is what AppPrefs must
        // now hold.
        String token = server.users.get("u1");
        assertEquals("u1", AppPrefs.getInstance().getUserId());
        assertEquals(token, AppPrefs.getInstance().getToken());
        // The raw value under tkn in the mvpn_st file must differ from the token, so the
        // preference is not stored as the bare token.
        assertNotEquals(token, app.getSharedPreferences("mvpn_st", 0).getString("tkn", ""));
        // Any of the three server names the double offers is accepted, since which one gets picked
        // is not fixed.
        assertTrue(Arrays.asList("United States 1", "Japan 1", "Germany 1").contains(serverName(main)));
    }

    @Test
    public void savedTokenGoesStraightToConfig() throws Exception {
        // The user is registered on the server and saved locally before restart(), so the next
        // start finds a token and must not call user creation at all.
        server.users.put("u7", "t7");
        AppPrefs.getInstance().setToken("t7").setUserId("u7").commit();
        restart();
        MainActivity main = start();
        assertEquals(0, server.createCalls.get());
        assertNotEquals(app.getString(R.string.no_server), serverName(main));
    }

    @Test
    public void failedUserCreationIsRetriedOnceThenMainOpens() throws Exception {
        // Every creation request fails. Exactly two calls means one retry and no more, and start()
        // still reaching MainActivity shows the flow continues anyway.
        server.failCreate = true;
        start();
        assertEquals(2, server.createCalls.get());
    }

    @Test
    public void rejectedTokenEndsOnNoServer() throws Exception {
        // A token with no matching users entry on the server. The flow still reaches MainActivity,
        // but with no server to show.
        AppPrefs.getInstance().setToken("stale").setUserId("u9").commit();
        restart();
        assertEquals(app.getString(R.string.no_server), serverName(start()));
    }

    private FeedbackActivity feedback(String content, String email) {
        // Each call builds a new FeedbackActivity, fills both fields and taps submit. The caller
        // then checks the latest toast or the next started activity.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
        activity.findViewById(R.id.feedback_submit).performClick();
        return activity;
    }

    @Test
    public void feedbackIsCheckedThenSentWithLogTail() throws Exception {
        start();
        // Writes a known log file where FileLogger's directory and name point, so the submitted
        // log can be compared exactly after Base64 decoding.
        File log = new File(FileLogger.getLogDir(app), FileLogger.getLogFileName());
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("log line\n");
        }
        // Empty content is refused even when the email is valid.
        feedback("", "me@mail.com");
        assertEquals(app.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        // An address with no dot after the @ is refused, and focus moves to the email field.
        FeedbackActivity activity = feedback("slow", "me@mail");
        assertEquals(app.getString(R.string.feedback_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.feedback_email).isFocused());

        activity = feedback("slow", "me@mail.com");
        // Only a valid pair leaves the screen. The finish screen starting, and the server holding
        // one feedback entry, show the request was sent.
        assertEquals(FeedbackFinishActivity.class.getName(), next(activity).getComponent().getClassName());
        JSONObject sent = server.feedback.get(0);
        assertEquals("slow", sent.getString("content"));
        assertEquals("me@mail.com", sent.getString("email"));
        // The log is sent as Base64 with flags 0, so decoding with the same flags gives back the
        // file's text.
        assertEquals("log line\n", new String(Base64.decode(sent.getString("log"), 0)));
    }

    @Test
    public void feedbackNetworkFailureShowsNetworkError() throws Exception {
        start();
        // With the server stopped, the request fails at the network level. The error toast comes
        // from a background callback, hence the await before asserting.
        server.stop();
        feedback("slow", "me@mail.com");
        String error = app.getString(R.string.network_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundleCallbackHandsResponsesToItsCallbackOnly() {
        Response response = new Response.Builder().request(new Request.Builder().url(server.url()).build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").build();
        List<Bundle> seen = new ArrayList<>();
        RequestCallback callback = new RequestCallback() {
            public void onSuccess(Bundle bundle, Response r) {
                seen.add(bundle);
            }

            public void onFailure(Bundle bundle, IOException e) {
            }
        };
        // A null Bundle is still passed to onSuccess as null, while a null callback drops the
        // response without throwing. The list therefore holds exactly one null.
        new BundleCallback(null, callback).onResponse(null, response);
        new BundleCallback(new Bundle(), null).onResponse(null, response);
        assertEquals(Arrays.asList((Bundle) null), seen);
    }

    @Test
    public void tapConnectsThroughTheServiceAndTapAgainDisconnects() throws Exception {
        // A null prepare result means VPN consent is already granted, so tapping connect can start
        // the service directly.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = start();
        View connect = main.findViewById(R.id.connect_bg_container);
        connect.performClick();
        // Robolectric does not run started services by itself, so the service MainActivity asked
        // for is built from that intent and its start command is run here.
        Robolectric.buildService(LocalVpnService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup is the connect progress window. Its label reads 100% once the service
        // has reported full progress.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("100%", ((TextView) popup.getContentView().findViewById(R.id.progress_txt)).getText().toString());
        // the popup closes 500 ms after 100%; the screen's waves start 1 s after it opened
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(popup.isShowing());
        assertTrue(LocalVpnService.connecting);
        assertEquals(app.getString(R.string.connected), ((TextView) main.findViewById(R.id.connect_status_desc)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.speed_container).getVisibility());
        // Reads the private currentFlag to check that an AdMob interstitial was the ad shown after
        // connecting.
        Field shown = AdController.class.getDeclaredField("currentFlag");
        shown.setAccessible(true);
        assertEquals(AdController.ADMOB_INTERSTITIAL, shown.getInt(AdController.peekInstance()));

        // A second tap on the same view disconnects.
        connect.performClick();
        TextView action = main.findViewById(R.id.connect_action);
        // task by task: once disconnected, the waves animate forever and idle() would never return
        for (int i = 0; i < 20 && !action.getText().toString().equals(app.getString(R.string.tap_to_connect)); i++) {
            // Runs queued tasks one at a time, stopping after 20 or as soon as the label reads
            // tap_to_connect.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(LocalVpnService.running);
        assertEquals(app.getString(R.string.tap_to_connect), action.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.speed_container).getVisibility());

        // running is set only around the click, so the click is refused with a toast instead of
        // starting or stopping anything.
        LocalVpnService.running = true; // a start that is still coming up
        connect.performClick();
        LocalVpnService.running = false;
        assertEquals("connecting is in progress", ShadowToast.getTextOfLatestToast());
    }
}
