package com.valrera.android.xsbusi;

/**
 * Holds the bridge that the game hands in; results that the game asked for go through it.
 */
public class BridgeHelper {
    private static Bridge bridge;

    public interface Bridge {
        void XSSdkCallback(String type, String json);
    }

    public static Bridge getBridge() {
        return bridge;
    }

    public static void setBridge(Bridge bridge) {
        BridgeHelper.bridge = bridge;
    }
}
