/*
 * Runs the VPN tunnel, set up inside onStartCommand in a fixed order. The server URL is parsed,
 * then TcpProxy binds its local port, then the interface is established. Next a PacketRouter on
 * the interface descriptor is aimed at the proxy port, both threads are started and the traffic
 * notifier is attached. Progress of 10, 30, 60 and 100 and any error are posted to the listeners
 * on the main looper. A failure at any step reports the error and calls stop(false). The static
 * fields are shared with the UI, and the static stop tears the tunnel down through the instance
 * field.
 */
package me.zallefen.go.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.zallefen.go.R;
import me.zallefen.go.notification.TrafficNotifier;
import me.zallefen.go.tunnel.PacketRouter;
import me.zallefen.go.tunnel.ShadowsocksConfig;
import me.zallefen.go.tunnel.TcpProxy;

/**
 * The VPN: an interface with a default route, DNS answered with fake addresses and TCP relayed
 * through Shadowsocks (tunnel.*). Listener callbacks run on the main looper.
 */
public class LocalVpnService extends VpnService {

    /**
     * running is set on start and cleared by stop, and it rejects a second start while the tunnel
     * is up; connecting is set only after both threads are started.
     */
    public static volatile boolean running, connecting, startRequested;
    public static String serverUrl;
    public static int capacity, serverId;
    public static final Stats stats = new Stats();

    private static StatusListener statusListener;
    /**
     * Copy-on-write, so listeners can be added or removed while a posted loop is iterating over
     * them.
     */
    private static final List<VpnListener> vpnListeners = new CopyOnWriteArrayList<>();
    private static LocalVpnService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ParcelFileDescriptor vpnInterface;
    private TcpProxy proxy;

    public static class Stats {
        public volatile long uploadBytes, downloadBytes;
    }

    public interface StatusListener {
        void onStatusChanged(String status);
        void onMessageChanged(String msg);
        void onError(String message);
        void onDisconnect();
        void onProgressChange(int progress);
        void onTrafficUpdate(int download, int upload);
    }

    public interface VpnListener {
        void onVpnStarted();
        void onProgress(int progress);
        void onStatus(int status, int linkSpeed);
        void onInfo(String infoString);
        void onWarning(String infoString);
        void onError(String infoString);
    }

    public static void setListener(StatusListener listener) {
        statusListener = listener;
    }

    public static void addVpnListener(VpnListener listener) {
        vpnListeners.add(listener);
    }

    public static void removeVpnListener(VpnListener listener) {
        vpnListeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command that arrives while the tunnel is running is ignored.
        if (running) {
            return START_NOT_STICKY;
        }
        instance = this;
        running = true;
        startRequested = false;
        progress(10);
        try {
            // A malformed URL or a method other than aes-256-ctr throws here and ends in the catch
            // block below.
            ShadowsocksConfig config = ShadowsocksConfig.parse(serverUrl);
            proxy = new TcpProxy(this, config);
            progress(30);
            // establish returns null when the app is not prepared as the VPN or its permission was
            // revoked; that case is turned into an exception.
            vpnInterface = buildInterface().establish();
            if (vpnInterface == null) {
                throw new IOException("VPN interface not established");
            }
            progress(60);
            PacketRouter router = new PacketRouter(vpnInterface.getFileDescriptor(), proxy.getPort());
            // The router must be assigned before proxy.start, because each relay thread reads
            // router.sessions to find its destination.
            proxy.router = router;
            proxy.start();
            router.start();
            connecting = true;

            TrafficNotifier notifier = TrafficNotifier.getInstance();
            notifier.attachService(this);
            notifier.setListener((download, upload) -> {
                if (statusListener != null) {
                    statusListener.onTrafficUpdate(download, upload);
                }
            });
            notifier.startTrafficMonitor();
            progress(100);
            mainHandler.post(() -> {
                for (VpnListener listener : vpnListeners) {
                    listener.onVpnStarted();
                }
            });
        } catch (Exception e) {
            Log.e("vpngo", "VPN start failed", e);
            // String.valueOf turns a null message into the text "null", so the listeners never
            // receive null.
            final String message = String.valueOf(e.getMessage());
            mainHandler.post(() -> {
                if (statusListener != null) {
                    statusListener.onError(message);
                }
                for (VpnListener listener : vpnListeners) {
                    listener.onError(message);
                }
            });
            // Tears down whatever was already set up, and also posts onDisconnect after the error.
            stop(false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Address 10.8.0.2/32, every IPv4 destination, DNS at 10.8.0.53; the apps per AppRepository.
     */
    private Builder buildInterface() throws Exception {
        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(PacketRouter.toInetAddress(PacketRouter.LOCAL_ADDRESS), 32)
                .addRoute(PacketRouter.toInetAddress(0), 0)
                .addDnsServer(PacketRouter.toInetAddress(PacketRouter.DNS_ADDRESS));
        AppRepository apps = AppRepository.instance;
        // With no repository or in global mode every app except this one is routed; otherwise only
        // the chosen packages are.
        if (apps == null || apps.isGlobalMode()) {
            builder.addDisallowedApplication(getPackageName());
        } else {
            for (String packageName : apps.packages()) {
                builder.addAllowedApplication(packageName);
            }
        }
        return builder;
    }

    /**
     * Posted rather than called, so the listeners always run on the main thread, whichever thread
     * reports progress.
     */
    private static void progress(final int progress) {
        mainHandler.post(() -> {
            if (statusListener != null) {
                statusListener.onProgressChange(progress);
            }
            for (VpnListener listener : vpnListeners) {
                listener.onProgress(progress);
            }
        });
    }

    /**
     * Takes the tunnel down and stops the service; listeners hear onDisconnect unless silent.
     */
    public static void stop(boolean silent) {
        // The flags are cleared first, so a new onStartCommand is accepted even if the teardown
        // below fails partway.
        running = false;
        connecting = false;
        LocalVpnService service = instance;
        // Clearing the instance makes a second stop, for example the one from onDestroy, skip the
        // teardown.
        instance = null;
        if (service != null) {
            if (service.proxy != null) {
                service.proxy.close();
            }
            // The router is a daemon thread: a read blocked on the closed interface may never return.
            if (service.vpnInterface != null) {
                try {
                    service.vpnInterface.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The listener is removed before the monitor stops, so no traffic update reaches the
            // UI after the stop.
            TrafficNotifier.getInstance().setListener(null);
            TrafficNotifier.getInstance().stopTrafficMonitor();
            service.stopSelf();
        }
        if (!silent) {
            mainHandler.post(() -> {
                if (statusListener != null) {
                    statusListener.onDisconnect();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Only the live instance tears down; once stop has cleared instance, onDestroy only
        // detaches the notifier.
        if (instance == this) {
            stop(false);
        }
        TrafficNotifier.getInstance().detachService();
        super.onDestroy();
    }
}
