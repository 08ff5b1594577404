package com.valrera.android.sdk.manager;

/**
 * The ad SDK's placement ids, one per ad type. These are placeholders: the game's own ids go here.
 */
public class AdID {
    private static final String BANNER = "placement_banner";
    private static final String INTERSTITIAL = "placement_interstitial";

    /** "" for a type without a placement. */
    public static String getAdID(String type) {
        switch (type) {
            case "banner":
                return BANNER;
            case "interstitial":
                return INTERSTITIAL;
            default:
                return "";
        }
    }
}
