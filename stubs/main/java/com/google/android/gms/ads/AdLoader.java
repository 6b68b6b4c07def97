// Stand-in for Google Mobile Ads (not served by any registry here): the native ad loader; a load hands over a plain text UnifiedNativeAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads nothing from the network. Each load posts one of two results to the main looper: a failure
 * planned through AdRequest, or a native ad with fixed text. The ad unit id and options are
 * ignored, unlike the SDK, which requests a real ad.
 */
public class AdLoader {
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private AdListener adListener;
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(PublisherAdRequest request) {
        loading = true;
        final int error = AdRequest.nextLoadError();
        AdRequest.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (error != 0) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Stand-in ad headline",
                        "A plain text ad from the Google Mobile Ads stand-in.", "Install",
                        "Stand-in advertiser", "Google Play", "Free", 4.5, adListener));
            }
        });
    }

    public static class Builder {
        private final AdLoader loader = new AdLoader();

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            loader.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }
}
