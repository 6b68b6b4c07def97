package me.zallefen.go.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.zallefen.go.host.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every listener call in order, each written as the method name followed by its arguments in
     * brackets.
     */
    private final List<String> calls = new ArrayList<>();
    // Both listener types at once, recording each call as "name[args]".
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{LocalVpnService.StatusListener.class, LocalVpnService.VpnListener.class}, (proxy, method, args) -> {
                // equals is answered by identity, so a lookup by equals, such as removal from a
                // list, finds this same proxy. Any other call is recorded and answered with null.
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    /** Starts the service as MainActivity does once the server is chosen and consent given. */
    private ServiceController<LocalVpnService> start(String serverUrl) {
        LocalVpnService.stop(true);        // state other tests may leave behind
        // The server URL and listeners are static and set before startCommand, so the service sees
        // them as it starts.
        LocalVpnService.serverUrl = serverUrl;
        LocalVpnService.setListener((LocalVpnService.StatusListener) listener);
        LocalVpnService.addVpnListener((LocalVpnService.VpnListener) listener);
        ServiceController<LocalVpnService> service = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        // Idling delivers the callbacks the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @After
    public void tearDown() {
        LocalVpnService.stop(true);
        LocalVpnService.removeVpnListener((LocalVpnService.VpnListener) listener);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startsWithTheSelectedAppsThenStops() throws InterruptedException {
        // Per-app mode with one package, so the builder must be given exactly that package as
        // allowed and none as disallowed.
        AppRepository apps = new AppRepository(app);
        apps.setGlobalMode(false);
        apps.add("com.example.mail");
        ServiceController<LocalVpnService> service = start("ss://aes-256-ctr:go-test-pass@127.0.0.1:8388");

        assertTrue(LocalVpnService.running && LocalVpnService.connecting);
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("onProgressChange[100]", "onProgress[100]", "onVpnStarted")));
        assertEquals(Collections.singletonList("com.example.mail"), ShadowVpnBuilder.allowed);
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty());
        // The foreground notification reads Connected once the start succeeds.
        assertEquals("Connected", text(shadowOf(service.get()).getLastForegroundNotification()));
        // the traffic monitor's first reading comes after a second: speeds in the notification and to the screen
        for (int i = 0; i < 40 && calls.stream().noneMatch(c -> c.startsWith("onTrafficUpdate")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onTrafficUpdate")));
        // Notification 1 is rewritten with the speeds, starting with the down arrow.
        assertTrue(text(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)).startsWith("↓ "));

        LocalVpnService.stop(false);
        shadowOf(Looper.getMainLooper()).idle();
        // After stop(false) and an idle, both flags are cleared, onDisconnect has fired, the
        // service stopped itself and notification 1 reads Disconnected.
        assertFalse(LocalVpnService.running || LocalVpnService.connecting);
        assertTrue(calls.contains("onDisconnect"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Disconnected", text(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)));
    }

    @Test
    public void globalModeLeavesOnlyThisAppOut() {
        // The repository is left in its default mode, so the builder excludes only this app's own
        // package and allows none.
        new AppRepository(app);
        start("ss://aes-256-ctr:go-test-pass@127.0.0.1:8388");
        assertEquals(Collections.singletonList(app.getPackageName()), ShadowVpnBuilder.disallowed);
        assertTrue(ShadowVpnBuilder.allowed.isEmpty());
    }

    @Test
    public void anUnsupportedMethodIsReportedAndNothingRuns() {
        // rc4-md5 is rejected. The service reports an error naming the method, then disconnects,
        // without reaching 100% progress or setting either flag.
        start("ss://rc4-md5:go-test-pass@127.0.0.1:8388");
        assertFalse(LocalVpnService.running || LocalVpnService.connecting);
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("onError[unsupported method rc4-md5]", "onDisconnect")));
        assertFalse(calls.contains("onProgressChange[100]"));
    }
}
