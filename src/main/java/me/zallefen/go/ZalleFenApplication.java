/*
 * Installs MultiDex, then at startup keeps the application context in a static field and
 * initializes file logging, preferences and server credentials in that order.
 */
package me.zallefen.go;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.util.FileLogger;

public class ZalleFenApplication extends MultiDexApplication {
    private static Context appContext;

    protected static int initialized = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are available before onCreate loads any
        // other class.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        FileLogger.init(this);

        // The return value is discarded; the call only makes AppPrefs create its instance with the
        // application context.
        AppPrefs.getInstance(appContext);

        ServerManager.getInstance(appContext).loadCredentials();
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static int getMode()
    {
        if (getAppState() == 1) {
            return 1;
        }

        return 1;
    }

    /**
     * Reads appContext, so it is valid only after onCreate; it caches 1 once the package name
     * matches, otherwise it stays 0 and checks again on each call.
     */
    public static int getAppState() {
        if (initialized == 0) {
            if (appContext.getApplicationInfo().packageName.equals("me.zallefen.go")) {
                initialized = 1;
            }
        }

        return initialized;
    }
}
