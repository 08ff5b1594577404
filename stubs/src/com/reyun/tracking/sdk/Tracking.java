package com.reyun.tracking.sdk;

import android.util.Log;

/**
 * Stand-in for the TrackingIO analytics SDK: each event is logged.
 */
public class Tracking {

    public static void setEvent(String event) {
        Log.i("TrackingIO", "event " + event);
    }
}
