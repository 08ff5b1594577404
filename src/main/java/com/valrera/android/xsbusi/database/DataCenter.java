/*
 * Reads and writes ints and strings in the private "xsbusi" preferences file of the app context.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The SDK's saved values, in SharedPreferences.
 */
public class DataCenter {

    /**
     * Needs XSBusi.init to have set the context, and looks the file up again on each call.
     */
    private static SharedPreferences preferences() {
        return XSBusi.context.getSharedPreferences("xsbusi", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk later, so a get right
        // after sees the new value.
        preferences().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
