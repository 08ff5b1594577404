/*
 * Shows interstitial ads through the ad SDK and relays their lifecycle to a VideoRewardCallback.
 * showAd makes a new interstitial for the placement that AdID gives for the ad's type, loads it on
 * the main activity held by AdVideoHelper, and shows it from the load callback. A load failure is
 * logged as ERROR_AD_ followed by the SDK's code, then reported as onAdError.
 */
package com.valrera.android.xsbusi;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.AdID;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.Arrays;
import java.util.List;

public class XSAdSdk {
    /** Ad error codes after which the ad is dropped: no fill, no placement. */
    private static final List<String> MIND_ERROR_CODES = Arrays.asList("4001", "4002");

    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver();

        void onAdOver(String source);

        void onAdError();

        void onAdCD();
    }

    /**
     * Only "4001" and "4002" match, compared as strings.
     */
    public static boolean isMindError(String code) {
        return MIND_ERROR_CODES.contains(code);
    }

    /**
     * Loads the ad of adData's type on the main activity and shows it once loaded. Only
     * interstitials are shown here.
     */
    public static void showAd(AdData adData, VideoRewardCallback callback) {
        ATInterstitial interstitial = new ATInterstitial(AdVideoHelper.mainActivity.get(), AdID.getAdID(adData.getType()));
        interstitial.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                interstitial.show(AdVideoHelper.mainActivity.get());
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                XSSDKDebug.onError("ERROR_AD_" + adError.getCode());
                callback.onAdError();
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                callback.onAdPlay();
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                // Both overloads run on close, the plain one first, then the one with the ad's
                // source.
                callback.onAdOver();
                callback.onAdOver(adData.getSource());
            }
        });
        interstitial.load();
    }
}
