package com.valrera.android.sdk.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AdVideoHelper {
    /** The game's activity, set by XSBusi.init; never null, its referent may be. */
    public static WeakReference<Activity> mainActivity = new WeakReference<>(null);
}
