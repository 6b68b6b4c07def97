/*
 * Loads and shows a single Google Mobile Ads interstitial for the ADMOB_INTERSTITIAL flag. loadAds
 * must run first, because requestAds and tryShow both dereference interstitialAd. requestAds
 * starts a load on the main thread and is ignored for any other flags. tryShow shows a loaded ad
 * and keeps the caller's listener to forward the opened, clicked and closed events. After a close
 * the next ad is requested, and after a failure a delayed handler message requests it again.
 */
package me.zallefen.go.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import me.zallefen.go.R;
import me.zallefen.go.util.BitFlags;

/**
 * Provider for the primary flags. Only ADMOB_INTERSTITIAL is served, by a Google Mobile Ads
 * interstitial run like AdxAdManager's: a failed load retries on the main thread and the delay
 * doubles each time. The MoPub, AdColony and AppLovin SDKs are not part of this app, so their flags
 * never show.
 */
public class PrimaryAdManager implements AdProvider {

    protected Context context;
    protected Handler handler;
    protected InterstitialAd interstitialAd;
    protected AdEventListener listener;

    /**
     * Starts at 10 s and goes back to 10 s on every successful load; after each failure the next
     * wait doubles, up to 300 s: 10, 20, 40, 80, 160, 300, 300 s.
     */
    private long interstitialRetryDelay = 10000L;
    private String interstitialId;

    public PrimaryAdManager(Context context) {
        this.context = context;
        this.interstitialId = this.context.getString(R.string.ADMOB_INTERSTITIAL_AD_ID);
        // Tied to the main looper, so both the delayed retries and the requests handed over from
        // other threads run requestAds on the main thread; the message code is not checked.
        this.handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                requestAds(AdController.ADMOB_INTERSTITIAL);
            }
        };
    }

    @Override
    public void loadAds() {
        // Each call replaces the ad object and its listener, dropping any ad that was already
        // loaded.
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(this.interstitialId);
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("admob", "admob interstitial ad onAdLoaded.");
                interstitialRetryDelay = 10000L;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("admob", "admob interstitial ad onAdFailedToLoad:" + i);

                // Same backoff as AdxAdManager: 10 s doubling up to 300 s.
                handler.sendEmptyMessageDelayed(1, interstitialRetryDelay);
                // After the first failure the retry is queued at 10 s and the delay becomes 20 s;
                // by the sixth failure the 320 s doubling is cut to 300 s.
                interstitialRetryDelay = Math.min(2 * interstitialRetryDelay, 300000L);
            }

            @Override
            public void onAdOpened() {
                Log.d("admob", "admob interstitial ad onAdOpened");

                // The listener is set only by tryShow, so it stays null until an ad has been
                // shown.
                if (listener != null) {
                    listener.onOpened(PrimaryAdManager.this, AdController.ADMOB_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClicked() {
                Log.d("admob", "admob interstitial ad onAdClicked");

                if (listener != null) {
                    listener.onClicked(PrimaryAdManager.this, AdController.ADMOB_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("admob", "admob interstitial ad onAdLeftApplication");

                // Leaving the app is also reported as a click, so one tap can produce two
                // onClicked calls.
                if (listener != null) {
                    listener.onClicked(PrimaryAdManager.this, AdController.ADMOB_INTERSTITIAL, listener);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d("admob", "admob interstitial ad onAdClosed");

                if (listener != null) {
                    listener.onClosed(PrimaryAdManager.this, AdController.ADMOB_INTERSTITIAL, listener);
                }

                // Preloads the next ad at once so a later tryShow can succeed.
                requestAds(AdController.ADMOB_INTERSTITIAL);
            }
        });
    }

    @Override
    public void requestAds(int flags) {
        if (!BitFlags.hasFlag(flags, AdController.ADMOB_INTERSTITIAL)) {
            return;
        }
        // Ad objects are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, this only posts a message; the handler then calls requestAds
            // again on the main thread, where the branch below runs.
            handler.sendEmptyMessage(1);
        } else if (!this.interstitialAd.isLoading() && !this.interstitialAd.isLoaded()) {
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public int tryShow(int flags, AdEventListener listener) {
        // Returns the flag that was shown, or 0 when the flag is absent or no ad is ready, so the
        // caller can tell whether this provider showed anything.
        if (BitFlags.hasFlag(flags, AdController.ADMOB_INTERSTITIAL) && this.interstitialAd.isLoaded()) {
            this.listener = listener;
            this.interstitialAd.show();
            return AdController.ADMOB_INTERSTITIAL;
        }
        return 0;
    }
}
