package me.zallefen.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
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

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.host.ApiServer;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.ui.FeedbackActivity;
import me.zallefen.go.ui.FeedbackFinishActivity;
import me.zallefen.go.ui.MainActivity;
import me.zallefen.go.ui.WelcomeActivity;
import me.zallefen.go.util.FileLogger;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final ZalleFenApplication app = (ZalleFenApplication) RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the app's statics outlive Robolectric's per-test Application, so they are cleared first. */
    private void restart() throws Exception {
        for (Class<?> c : Arrays.asList(AppPrefs.class, ServerManager.class, me.zallefen.go.core.ServerManager.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app.onCreate();
        ApiServer.pointApp(server.url());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static Intent next(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the launcher screen and returns the main screen it opens. */
    private MainActivity start() throws InterruptedException {
        Intent next = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String serverName(Activity main) {
        return ((TextView) main.findViewById(R.id.country_name)).getText().toString();
    }

    @Test
    public void firstStartCreatesUserAndOpensMainWithServer() throws Exception {
        MainActivity main = start();
        String token = server.users.get("u1");
        assertEquals("u1", AppPrefs.getInstance().getUserId());
        assertEquals(token, AppPrefs.getInstance().getToken());
        assertNotEquals(token, app.getSharedPreferences("mvpn_st", 0).getString("tkn", ""));
        assertTrue(Arrays.asList("United States 1", "Japan 1", "Germany 1").contains(serverName(main)));
    }

    @Test
    public void savedTokenGoesStraightToConfig() throws Exception {
        server.users.put("u7", "t7");
        AppPrefs.getInstance().setToken("t7").setUserId("u7").commit();
        restart();
        MainActivity main = start();
        assertEquals(0, server.createCalls.get());
        assertNotEquals(app.getString(R.string.no_server), serverName(main));
    }

    @Test
    public void failedUserCreationIsRetriedOnceThenMainOpens() throws Exception {
        server.failCreate = true;
        start();
        assertEquals(2, server.createCalls.get());
    }

    @Test
    public void rejectedTokenEndsOnNoServer() throws Exception {
        AppPrefs.getInstance().setToken("stale").setUserId("u9").commit();
        restart();
        assertEquals(app.getString(R.string.no_server), serverName(start()));
    }

    private FeedbackActivity feedback(String content, String email) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
        activity.findViewById(R.id.feedback_submit).performClick();
        return activity;
    }

    @Test
    public void feedbackIsCheckedThenSentWithLogTail() throws Exception {
        start();
        File log = new File(FileLogger.getLogDir(app), FileLogger.getLogFileName());
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("log line\n");
        }
        feedback("", "me@mail.com");
        assertEquals(app.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        FeedbackActivity activity = feedback("slow", "me@mail");
        assertEquals(app.getString(R.string.feedback_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.feedback_email).isFocused());

        activity = feedback("slow", "me@mail.com");
        assertEquals(FeedbackFinishActivity.class.getName(), next(activity).getComponent().getClassName());
        JSONObject sent = server.feedback.get(0);
        assertEquals("slow", sent.getString("content"));
        assertEquals("me@mail.com", sent.getString("email"));
        assertEquals("log line\n", new String(Base64.decode(sent.getString("log"), 0)));
    }

    @Test
    public void feedbackNetworkFailureShowsNetworkError() throws Exception {
        start();
        server.stop();
        feedback("slow", "me@mail.com");
        String error = app.getString(R.string.network_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
