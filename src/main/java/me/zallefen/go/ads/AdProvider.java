/*
 * Contract for an ad network wrapper: load once, request by flag mask, and show returning the
 * shown flag or 0.
 */
package me.zallefen.go.ads;

public interface AdProvider {
    void loadAds();
    void requestAds(int flags);
    int tryShow(int flags, AdEventListener listener);
}
