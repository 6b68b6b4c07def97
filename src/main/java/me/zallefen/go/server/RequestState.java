/*
 * Holds a session id, empty by default, and extras keyed by integer.
 */
package me.zallefen.go.server;

import java.util.HashMap;
import java.util.Map;

public class RequestState {
    protected String sessionId = "";
    protected Map<Integer, Object> extras = new HashMap<Integer, Object>();
}
