/*
 * Shows a Google Mobile Ads UnifiedNativeAd full screen; the caller places the ad, with an
 * optional NativeAdListener, in the ExtrasStore singleton. onCreate reads both, fills the inflated
 * UnifiedNativeAdView through populateAdView, and starts a Handler countdown that ticks once a
 * second. While the count is above zero, the back key and the countdown label do nothing; at zero
 * either one finishes the activity. onDestroy stops the countdown, passes the ad to the listener,
 * and destroys the ad.
 */
package me.zallefen.go.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import me.zallefen.go.R;
import me.zallefen.go.ads.ExtrasStore;

public class NativeAdActivity extends AppCompatActivity {

    public static interface NativeAdListener {
        public void onNativeAdClosed(UnifiedNativeAd ad);
    }
    /**
     * ExtrasStore key under which the caller must store the UnifiedNativeAd; if no ad is found,
     * the activity finishes at once.
     */
    public static String adKey = "unifiedNativeAd";
    /**
     * ExtrasStore key for the close listener; if it is absent, no close callback is made.
     */
    public static String listenerKey = "nativeAdListener";

    protected UnifiedNativeAd nativeAd;
    protected UnifiedNativeAdView adView;
    /**
     * onCreate sets this to 6 before the first display, so the 5 here is never shown.
     */
    protected int countDown = 5;
    protected TextView countDownText;
    protected Handler countDownHandler;
    protected NativeAdListener listener;

    /**
     * The only message code the countdown Handler acts on.
     */
    protected static int MSG_COUNT_DOWN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad);

        ExtrasStore extras = ExtrasStore.getInstance();
        // With no store or no ad, the activity finishes before the listener is read, so onDestroy
        // makes no close callback.
        if(extras == null) {
            finish();
            return;
        }
        nativeAd = (UnifiedNativeAd)(extras.get(adKey));
        if(nativeAd == null) {
            finish();
            return;
        }
        listener = (NativeAdListener)(extras.get(listenerKey));
        // Starting at 6, the label shows 6 at once, then 5, 4, 3, 2, 1 on each one-second tick,
        // and shows the close text at the sixth tick, about six seconds in.
        countDown = 6;

        adView = (UnifiedNativeAdView) this.getLayoutInflater().inflate(R.layout.view_native_ad, null);
        populateAdView(nativeAd, adView);
        FrameLayout frame = findViewById(R.id.ad_place_holder);
        // Clears any placeholder content in the layout before adding the ad view.
        frame.removeAllViews();
        frame.addView(adView);

        countDownText = findViewById(R.id.count_down);
        updateCountDown();

        countDownText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Before the count reaches zero, taps on the label are ignored.
                if(countDown == 0) {
                    finish();
                }
            }
        });

        // Created on the thread that runs onCreate, so every tick updates countDown and the label
        // on that thread.
        countDownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_COUNT_DOWN) {
                    // Each tick lowers the count without going below zero, refreshes the text, and
                    // posts the next tick only while the count is still positive, so the chain
                    // stops by itself at zero.
                    if(countDown > 0) {
                        countDown --;
                    }
                    updateCountDown();
                    if(countDown > 0) {
                        countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    }
                    return;
                }
            }
        };
        // Schedules the first tick; each later tick is posted by the handler itself.
        countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
    }



    /**
     * A positive count is formatted into count_down_second, zero shows close_native_ad, and a
     * negative count leaves the text as it is.
     */
    protected void updateCountDown() {
        String countDownTxt = null;
        if(countDown>0) {
            countDownTxt = String.format(getString(R.string.count_down_second), countDown);
            countDownText.setText(countDownTxt);
        } else if(countDown==0) {
            countDownText.setText(getString(R.string.close_native_ad));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages stops the self-posting tick so that it cannot touch views
        // after destruction.
        if (countDownHandler != null) {
            countDownHandler.removeCallbacksAndMessages(null);
        }
        // The listener receives the ad before it is destroyed below.
        if(listener!=null) {
            listener.onNativeAdClosed(nativeAd);
        }
        if (nativeAd != null) {
            VideoController vc = nativeAd.getVideoController();
            if(vc != null) {
                // For video ads, the media view is detached from the ad view before the ad is
                // destroyed.
                if(vc.hasVideoContent()) {
                    adView.setMediaView(null);
                }
            }
            nativeAd.destroy();
        }
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     */
    protected void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();
        // The callback only calls the base onVideoEnd and adds no behaviour of its own.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);
        // The MediaView shows the main image or video, so the separate image view is hidden.
        adView.setMediaView(mediaView);
        mainImageView.setVisibility(View.GONE);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Each asset view is registered with the ad view before setNativeAd, so the ad is bound to
        // the registered views.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        String headline = nativeAd.getHeadline();
        ((TextView) adView.getHeadlineView()).setText(headline);

        String body = nativeAd.getBody();
            ((TextView) adView.getBodyView()).setText(body);
        

        String cta = nativeAd.getCallToAction();

            ((Button) adView.getCallToActionView()).setText(cta);


        // A missing icon is hidden with GONE so it takes no space; missing price, store, rating
        // and advertiser below use INVISIBLE, which keeps their space in the layout.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            Drawable icon = nativeAd.getIcon().getDrawable();
            ((ImageView) adView.getIconView()).setImageDrawable(icon);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            String price = nativeAd.getPrice();
            ((TextView) adView.getPriceView()).setText(price);
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            String store = nativeAd.getStore();
            ((TextView) adView.getStoreView()).setText(store);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            float rating = nativeAd.getStarRating().floatValue();
            ((RatingBar) adView.getStarRatingView()).setRating(rating);
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            String advertiser = nativeAd.getAdvertiser();
            ((TextView) adView.getAdvertiserView()).setText(advertiser);
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored until the countdown reaches zero.
        if(countDown == 0) {
            finish();
        }
    }

}
