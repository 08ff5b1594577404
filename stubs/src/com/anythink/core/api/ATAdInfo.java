package com.anythink.core.api;

/**
 * Stand-in for the AnyThink ad SDK: the ad source that filled an ad.
 */
public class ATAdInfo {
    private final String adsourceId;

    public ATAdInfo(String adsourceId) {
        this.adsourceId = adsourceId;
    }

    public String getAdsourceId() {
        return adsourceId;
    }
}
