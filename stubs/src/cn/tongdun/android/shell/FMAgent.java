package cn.tongdun.android.shell;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for TongDun's risk SDK: after init in this app, onEvent gives a black box made from
 * the device's ANDROID_ID and the time; before it, "".
 */
public class FMAgent {
    public static final String ENV_PRODUCTION = "production";
    private static Context app;

    public static void init(Context context, String env) {
        app = context.getApplicationContext();
    }

    public static String onEvent(Context context) {
        if (app != context.getApplicationContext()) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId + ":" + System.currentTimeMillis();
    }
}
