// Stand-in for Google Mobile Ads (not served by any registry here): a full-screen ad that loads at once and "shows" by reporting opened and closed.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Fetches and displays nothing. A load posts a result planned through AdRequest, and show only
 * posts onAdOpened and then onAdClosed, whereas the SDK shows a full-screen ad.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        load();
    }

    protected void load() {
        loading = true;
        final int error = AdRequest.nextLoadError();
        AdRequest.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = error == 0;
                if (adListener == null) {
                    return;
                }
                if (error == 0) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdRequest.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
