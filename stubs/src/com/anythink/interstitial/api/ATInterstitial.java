package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

/**
 * Stand-in for the AnyThink interstitial SDK: it loads at once, or fails without a placement id,
 * and a show is logged and then reports show and close.
 */
public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (TextUtils.isEmpty(placementId)) {
            listener.onInterstitialAdLoadFail(new AdError("4002"));
        } else {
            listener.onInterstitialAdLoaded();
        }
    }

    public void show(Activity activity) {
        Log.i("ATInterstitial", "show " + placementId + " on " + activity.getClass().getSimpleName());
        ATAdInfo info = new ATAdInfo(placementId);
        listener.onInterstitialAdShow(info);
        listener.onInterstitialAdClose(info);
    }
}
