// Stand-in for Google Mobile Ads (not served by any registry here): an Ad Manager ad request; nothing is fetched.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
