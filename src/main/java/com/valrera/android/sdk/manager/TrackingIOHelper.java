package com.valrera.android.sdk.manager;

import com.reyun.tracking.sdk.Tracking;

public class TrackingIOHelper {

    /** A key level reached, as a TrackingIO custom event. */
    public static void reportKeyEvent(int level) {
        Tracking.setEvent("key_level_" + level);
    }
}
