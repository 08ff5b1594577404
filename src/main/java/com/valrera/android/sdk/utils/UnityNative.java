package com.valrera.android.sdk.utils;

import com.unity3d.player.UnityPlayer;
import com.valrera.android.xsbusi.database.DataCenter;

/**
 * Messages to the game's Unity side, and what the game reports back to the SDK.
 */
public class UnityNative {
    private static final String GAME_OBJECT = "XSSdk";
    private static final String KEY_REGISTER = "WX_REGISTER";

    public static void OnEvent(String event) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnEvent", event);
    }

    /** One message carries both, as "event:json". */
    public static void OnEventString(String event, String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnEventString", event + ":" + json);
    }

    /** Whether the player has bound WeChat, as the game reported it. */
    public static boolean hasRegister() {
        return DataCenter.getInt(KEY_REGISTER, 0) == 1;
    }

    public static void setRegister(boolean register) {
        DataCenter.putInt(KEY_REGISTER, register ? 1 : 0);
    }
}
