/*
 * Listeners filter by event and caller tag before receiving onEvent results.
 */
package me.zallefen.go.server;

import android.os.Bundle;

public interface ServerListener {
	boolean accepts(int event, int callerTag);
	void onEvent(int event, int resultCode, Bundle bundle);
}
