/*
 * Lifecycle callbacks a provider sends, each carrying the provider, the single ad flag and the
 * receiving listener itself.
 */
package me.zallefen.go.ads;

public interface AdEventListener {
    void onOpened(Object provider, int flag, AdEventListener listener);

    void onClicked(Object provider, int flag, AdEventListener listener);

    void onClosed(Object provider, int flag, AdEventListener listener);

    void onRewarded(Object provider, int flag, AdEventListener listener);
}
