package me.zallefen.go.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVpnService extends VpnService {

    public static volatile boolean running, connecting, startRequested;
    public static String serverUrl;
    public static int capacity, serverId;
    public static final Stats stats = new Stats();

    private static StatusListener statusListener;
    private static final List<VpnListener> vpnListeners = new CopyOnWriteArrayList<>();
    private static LocalVpnService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static class Stats {
        public volatile long uploadBytes, downloadBytes;
    }

    public interface StatusListener {
        void onStatusChanged(String status);
        void onMessageChanged(String msg);
        void onError(String code);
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
        return START_NOT_STICKY;
    }

    public static void stop(boolean silent) {
        running = false;
        connecting = false;
    }
}
