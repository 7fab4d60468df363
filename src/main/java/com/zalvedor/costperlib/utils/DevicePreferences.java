/*
 * Stores and reads single string values in one private SharedPreferences file named by KEY; MEDIA,
 * MID and SERVER are key names for it.
 */
package com.zalvedor.costperlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DevicePreferences {

    public static final String KEY = "mcorecoreperlib";
    public static final String MEDIA = "media";
    public static final String MID = "mid";
    public static final String SERVER = "server";

    public static boolean save(Context context, String key, String data) {
        SharedPreferences store = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        editor.putString(key, data);
        // commit writes at once and returns whether the value reached storage.
        return editor.commit();
    }

    public static String restore(Context context, String key) {
        SharedPreferences store = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Returns null for a key that was never saved.
        return store.getString(key, null);
    }
}
