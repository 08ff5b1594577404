package com.valrera.android.xsbusi.utils;

public class Utils {

    /** The int in value, or 0 when there is none. */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
