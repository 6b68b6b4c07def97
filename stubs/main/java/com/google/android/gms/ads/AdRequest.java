// Stand-in for Google Mobile Ads (not served by any registry here): an ad request; nothing is fetched.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Stand-in only: the next failNextLoads loads (of any ad) fail with failErrorCode. */
    public static int failNextLoads = 0;
    public static int failErrorCode = ERROR_CODE_NO_FILL;

    /** Stand-in only: takes one planned failure, giving its error code, or 0 for success. */
    public static int nextLoadError() {
        if (failNextLoads <= 0) {
            return 0;
        }
        failNextLoads--;
        return failErrorCode;
    }

    /** Stand-in only: every ad answer is posted on the main looper, as the SDK does. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
