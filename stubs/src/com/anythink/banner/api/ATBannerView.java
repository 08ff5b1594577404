package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

/**
 * Stand-in for the AnyThink banner SDK: an amber block with the word "AD" and a dark close
 * control. loadAd reports on the main looper, loaded or failed without a placement id; a loaded
 * banner reports a show once in a window; a tap reports a click, the close control a close.
 */
public class ATBannerView extends FrameLayout {
    private String unitId;
    private ATBannerListener listener;
    private boolean loaded;

    public ATBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        TextView ad = new TextView(context);
        ad.setText("AD");
        ad.setTextColor(Color.BLACK);
        ad.setGravity(Gravity.CENTER);
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText(" X ");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setOnClickListener(v -> {
            if (listener != null) listener.onBannerClose(new ATAdInfo(unitId));
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerClicked(new ATAdInfo(unitId));
        });
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (TextUtils.isEmpty(unitId)) {
                listener.onBannerFailed(new AdError("4002"));
                return;
            }
            loaded = true;
            listener.onBannerLoaded();
            if (isAttachedToWindow()) listener.onBannerShow(new ATAdInfo(unitId));
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) listener.onBannerShow(new ATAdInfo(unitId));
    }

    /** Ends the banner's reports. */
    public void destroy() {
        listener = null;
    }
}
