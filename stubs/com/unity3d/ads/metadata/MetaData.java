// Stand-in for the Unity Ads SDK: only the members this project calls, for builds and tests without the real SDK.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value settings that are staged with set() and written to the app's
 * "unityads-metadata" SharedPreferences file by commit().
 */
public class MetaData {

    /** Name of the SharedPreferences file commit() writes to. */
    public static final String PREFERENCES_NAME = "unityads-metadata";

    private final Context context;
    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

    public MetaData(Context context) {
        this.context = context;
    }

    /**
     * Stages an entry; a later set() for the same key replaces the staged value.
     * Returns false (and stages nothing) only for a null or empty key.
     */
    public boolean set(String key, Object value) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        synchronized (entries) {
            entries.put(key, value);
        }
        return true;
    }

    /**
     * Writes every staged entry as String.valueOf(value) under its key. Does nothing when the
     * metadata was created without a context.
     */
    public void commit() {
        if (context == null) {
            return;
        }
        Map<String, Object> snapshot;
        synchronized (entries) {
            snapshot = new LinkedHashMap<String, Object>(entries);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
