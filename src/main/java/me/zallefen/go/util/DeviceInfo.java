/*
 * Caches three device facts in static fields after the first lookup: the mobile country code, the
 * Android ID and the app version code. Each getter queries the system only while its field still
 * holds the not-loaded value, null or 0.
 */
package me.zallefen.go.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    protected static String networkOperator = null;
    protected static int versionCode = 0;
    protected static String androidId = null;

    public static String getNetworkOperator(Context context) {
        if (null == networkOperator) {
            // Set to empty first so that a missing telephony service is cached as empty. If the
            // manager returns null, the field becomes null again and the next call repeats the
            // lookup.
            networkOperator = "";
            TelephonyManager teleManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (teleManager != null) {
                networkOperator = teleManager.getNetworkOperator();
                // Example: "310260" keeps "310".
                if (networkOperator != null && !networkOperator.isEmpty() && networkOperator.length() >= 3) {
                	//keep the MCC only
                    networkOperator  = networkOperator.substring(0, 3);
                }
            }
        }
        return networkOperator;
    }


    public static String getAndroidId(Context context) {
        if (null == androidId) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static int getVersionCode(final Context context) {
        if (0 == versionCode) {
            try {
                final PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // On failure the field stays 0, so the lookup is retried on the next call.
                versionCode = pInfo.versionCode;
            } catch (final Exception e) {
            }
        }
        return versionCode;
    }


}
