/*
 * Keeps a queue of preloaded banner ad views, puts the oldest one into a container the caller
 * passes in, and gives each view its own listener. The listener reports show and click events to
 * the Unity side and drops its view from the queue when it closes or fails with an error that
 * XSAdSdk.isMindError accepts. loadBannerAd appends a freshly loading view to mBannerViews, and
 * showBanner takes views from the head. Each onBannerShow queues one more load, so a ready view is
 * waiting for the next showBanner. showSource is shared by all listeners when they build event
 * payloads.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ADBannerManager {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ADBannerManager adManager;


    /**
     * Ordered by creation: new views go to the tail and showBanner reads the head. A view leaves
     * only when cleanBannerShow clears it from a container, or when its listener handles a
     * qualifying failure or a close.
     */
    private LinkedList<ATBannerView> mBannerViews = new LinkedList<>();
    /**
     * Source from the latest showBanner call. Every listener reads this one field, so a click on
     * an older view still reports the latest source.
     */
    private int showSource;

    public static ADBannerManager getInstance() {
        if (adManager == null) {
            adManager = new ADBannerManager();
        }
        return adManager;
    }

    public void loadBannerAd(Activity activity) {
        ATBannerView bannerView = createNewBannerAd(activity);
        mBannerViews.add(bannerView);
    }

    private ATBannerView createNewBannerAd(Activity activity) {
        ATBannerView bannerView = new ATBannerView(activity);
        bannerView.setUnitId(AdID.getAdID("banner"));
        bannerView.setBannerAdListener(new BannerListener(bannerView));

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        // Full screen width, and height truncated to int: for example, heightPixels 1700 / 8.5
        // gives a 200 px tall banner.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenHeight / 8.5f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerView.setLayoutParams(layoutParams);

        // Loading starts at creation, so a view queued here may still be loading when showBanner
        // attaches it.
        bannerView.loadAd();
        return bannerView;
    }

    public void showBanner(int source, Activity activity, ViewGroup viewGroup) {
        // Destroys and dequeues whatever the container already holds. Calling twice on the same
        // container therefore discards the first banner, and the second call shows the next one in
        // the queue or starts a new load.
        cleanBannerShow(viewGroup);
        showSource = source;
        if (!mBannerViews.isEmpty()) {
            // getFirst does not dequeue; the view stays at the head until it is cleaned out,
            // failed or closed.
            ATBannerView topBannerView = mBannerViews.getFirst();
            // An Android view can have only one parent, and addView throws if it already has one,
            // so it is detached first, for example when it moves to a different container.
            clearBannerParent(topBannerView);
            viewGroup.addView(topBannerView);
        } else {
            // With an empty queue nothing is shown on this call: the new view is only queued and
            // needs a later showBanner to be attached.
            loadBannerAd(activity);
        }
    }

    private void clearBannerParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void cleanBannerShow(ViewGroup viewGroup) {
        // Every child is cast to ATBannerView, so the container is expected to hold only banners.
        if (viewGroup != null && viewGroup.getChildCount() > 0) {
            List<ATBannerView> bannerViews = new ArrayList<>();
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                bannerViews.add((ATBannerView) viewGroup.getChildAt(i));
            }
            // Children are collected before removeAllViews so each one can still be dequeued and
            // destroyed after the container is emptied.
            viewGroup.removeAllViews();
            for (ATBannerView view : bannerViews) {
                // Exceptions are swallowed per view so one failing destroy does not stop the rest.
                try {
                    mBannerViews.remove(view);
                    view.destroy();
                } catch (Exception e) {

                }
            }
        }
    }

    private class BannerListener implements ATBannerListener {
        /**
         * The view this listener was attached to, so callbacks can detach, dequeue and destroy
         * exactly that view.
         */
        ATBannerView bannerView;

        public BannerListener(ATBannerView bannerView) {
            this.bannerView = bannerView;
        }

        @Override
        public void onBannerLoaded() {
        }

        @Override
        public void onBannerFailed(AdError adError) {
            // Only errors that isMindError accepts drop the view; any other failure leaves it in
            // the queue.
            if (XSAdSdk.isMindError(adError.getCode())) {
                try {
                    clearBannerParent(bannerView);
                    mBannerViews.remove(bannerView);
                    bannerView.destroy();
                } catch (Exception e) {
                    XSSDKDebug.onError("ERROR_BANNERFAIL_EXCEPTION");
                }
            }
        }

        @Override
        public void onBannerClicked(ATAdInfo atAdInfo) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("source", "" + showSource);
                jsonObject.put("ad_type", "banner");
                if (atAdInfo != null) {
                    jsonObject.put("sourceid", atAdInfo.getAdsourceId());
                }
                UnityNative.OnEventString("banner_click", jsonObject.toString());
            } catch (Exception e) {

            }
        }

        @Override
        public void onBannerShow(ATAdInfo atAdInfo) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("source", "" + showSource);
                jsonObject.put("ad_type", "banner");
                if (atAdInfo != null) {
                    jsonObject.put("sourceid", atAdInfo.getAdsourceId());
                }
                UnityNative.OnEventString("banner_show", jsonObject.toString());
            } catch (Exception e) {

            }
            // Every impression starts another load on the activity held in
            // AdVideoHelper.mainActivity, skipped when that reference yields null.
            if (AdVideoHelper.mainActivity.get() != null) {
                loadBannerAd(AdVideoHelper.mainActivity.get());
            }
        }

        @Override
        public void onBannerClose(ATAdInfo atAdInfo) {
            try {
                // Dequeuing matters here: otherwise a later showBanner could attach this destroyed
                // view again.
                clearBannerParent(bannerView);
                mBannerViews.remove(bannerView);
                bannerView.destroy();
            } catch (Exception e) {

            }
        }

        @Override
        public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {

        }

        @Override
        public void onBannerAutoRefreshFail(AdError adError) {

        }
    }
}
