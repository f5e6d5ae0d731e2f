/*
 * Process-wide singleton that reads and writes ints and booleans in one private SharedPreferences
 * file; each call looks the file up again from the stored context.
 */
package com.vallalor.tti.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private static PreferenceStore instance = null;
    private final Context context;

    private PreferenceStore(Context ctx) {
        this.context = ctx;
    }

    public static PreferenceStore getInstance(Context ctx) {
        if (instance == null) {
            // Only the first call's context is kept; contexts passed in later calls are ignored.
            instance = new PreferenceStore(ctx);
        }
        return instance;
    }

    public int getInt(String key, int value) {

        final SharedPreferences pref = context.getSharedPreferences("TTISHAREDPREFERENCES", Context.MODE_PRIVATE);
        return pref.getInt(key, value);
    }

    public boolean getBoolean(String key, boolean value) {

        final SharedPreferences pref = context.getSharedPreferences("TTISHAREDPREFERENCES", Context.MODE_PRIVATE);
        return pref.getBoolean(key, value);
    }

    public void putInt(String key, int value) {
        final SharedPreferences pref = context.getSharedPreferences("TTISHAREDPREFERENCES", Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the new value.
        pref.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        final SharedPreferences pref = context.getSharedPreferences("TTISHAREDPREFERENCES", Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).apply();
    }

}
