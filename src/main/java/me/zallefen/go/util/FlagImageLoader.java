/*
 * Loads country flag images from the app's assets and puts them into an ImageView.
 */
package me.zallefen.go.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FlagImageLoader {
    public static Bitmap loadBitmap(Context context, String assetFileName) {
        Bitmap bmp;
        // A missing or unreadable asset yields null instead of an exception.
        try (InputStream is = context.getAssets().open(assetFileName)) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            bmp = null;
        }
        return bmp;
    }

    public static boolean showFlag(Context context, String countryCode, ImageView flagView) {
        String assetsFlagDir = "flag" + File.separator;
        // A null code falls back to "flag/DEFAULT.png"; e.g. "DE" loads "flag/DE.png". Returns
        // false and leaves the view unchanged when no bitmap was loaded.
        if (null == countryCode) {
            countryCode = "DEFAULT";
        }
        String flagName = assetsFlagDir + countryCode + ".png";
        Bitmap b = loadBitmap(context, flagName);
        if (null != b) {
            flagView.setImageBitmap(b);
            return true;
        }
        return false;
    }
}
