package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads this SDK: each message to the game is logged.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
