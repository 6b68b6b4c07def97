// Stand-in for Google Mobile Ads (not served by any registry here): a native ad with plain text fields, no icon and no video.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/**
 * Holds only the text given to its constructor. getIcon always returns null, the video controller
 * never has video, and destroy does nothing.
 */
public class UnifiedNativeAd {
    private final String headline, body, callToAction, advertiser, store, price;
    private final Double starRating;
    private final VideoController videoController = new VideoController();
    final AdListener adListener;

    public UnifiedNativeAd(String headline, String body, String callToAction, String advertiser,
                           String store, String price, Double starRating, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.store = store;
        this.price = price;
        this.starRating = starRating;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getStore() {
        return store;
    }

    public String getPrice() {
        return price;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
