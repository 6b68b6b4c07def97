package me.zallefen.go.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects to screens that cannot travel in an Intent (the native ad and its listener).
 * getInstance is null until init runs; a second init keeps the first store.
 */
public class ExtrasStore {

    private static ExtrasStore instance;

    private final Map<String, Object> values = new HashMap<>();

    public static void init() {
        if (instance == null) {
            instance = new ExtrasStore();
        }
    }

    public static ExtrasStore getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
