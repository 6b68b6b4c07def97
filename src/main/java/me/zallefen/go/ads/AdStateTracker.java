/*
 * Holds timestamps and flags for one category of ad; reset clears them before each show attempt,
 * and AdController's event callbacks fill them in.
 */
package me.zallefen.go.ads;

public class AdStateTracker {
    protected long loadTime;
    protected long openTime;
    protected boolean clicked;
    protected boolean closed;

    protected boolean autoReset;

    public AdStateTracker(boolean autoReset) {
        reset();
        this.autoReset = autoReset;
    }

    public void reset() {
        loadTime = 0;
        openTime = 0;
        clicked = false;
        closed = false;
    }

    public void recordLoad() {
        // Wall-clock milliseconds; 0 means nothing has been stamped since the last reset.
        loadTime = System.currentTimeMillis();

    }

    public void markClicked() {
        clicked = true;
    }

    public void recordOpen() {
        openTime = System.currentTimeMillis();
    }

    public void markClosed() {
        closed = true;
    }
}
