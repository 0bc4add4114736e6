// Stand-in for the analytics SDK (com.google.analytics.tracking.android), which no registry here
// serves. It sends nothing anywhere: each hit, with the fields that set() holds, goes to the log.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
    private static EasyTracker instance;
    private final MapBuilder fields = new MapBuilder();

    /**
     * This stub ignores context; the real one loads tracker settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void set(String key, String value) {
        fields.set(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields.build());
        sent.putAll(hit);
        Log.i("EasyTracker", "hit " + sent);
    }
}
