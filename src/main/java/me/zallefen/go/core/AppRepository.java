package me.zallefen.go.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The apps chosen for the proxy and the global mode switch, kept in the "app_proxy" preferences so
 * they survive restarts. The newest instance is published as both instance and selectedApps.
 */
public class AppRepository {
    // Per-app rules need VpnService.Builder.addAllowedApplication, which came with Lollipop.
    public static boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static AppRepository instance;
    public static AppRepository selectedApps;

    public List<AppInfo> apps = new ArrayList<AppInfo>();

    private SharedPreferences prefs;
    private Set<String> packages;

    public AppRepository(Context context) {
        prefs = context.getSharedPreferences("app_proxy", Context.MODE_PRIVATE);
        packages = new HashSet<String>(prefs.getStringSet("packages", new HashSet<String>()));
        instance = this;
        selectedApps = this;
    }

    public synchronized boolean contains(String packageName) {
        return packages.contains(packageName);
    }

    public synchronized void add(String packageName) {
        packages.add(packageName);
        save();
    }

    public synchronized void remove(String packageName) {
        packages.remove(packageName);
        save();
    }

    public synchronized Set<String> packages() {
        return new HashSet<String>(packages);
    }

    /**
     * Global mode, on until switched off, sends every app but this one through the VPN.
     */
    public boolean isGlobalMode() {
        return prefs.getBoolean("global", true);
    }

    public void setGlobalMode(boolean globalMode) {
        prefs.edit().putBoolean("global", globalMode).commit();
    }

    private void save() {
        prefs.edit().putStringSet("packages", new HashSet<String>(packages)).commit();
    }
}
