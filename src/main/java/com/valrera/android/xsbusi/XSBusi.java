package com.valrera.android.xsbusi;

import android.app.Activity;
import android.content.Context;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.service.InitConfigService;

import java.lang.ref.WeakReference;

/**
 * The SDK's start: the game calls init from its activity before any other call.
 */
public class XSBusi {
    public static Context context;
    /** The game server's address; every request goes to it. */
    public static String server;

    public static void init(Activity activity, String server) {
        context = activity.getApplicationContext();
        XSBusi.server = server;
        AdVideoHelper.mainActivity = new WeakReference<>(activity);
        ServiceManager.getService(InitConfigService.class);
    }
}
