/*
 * Runs the pearl reward flow of the red packet feature on top of the BaseService config machinery,
 * plus level reporting and a delayed interstitial. The config comes from base/tv/config/v4 and
 * counts as expired until one update succeeds, after which this object keeps it. Two counters
 * persisted in DataCenter drive rewards. onArtifice raises the artifice count. onCombine grants a
 * guaranteed reward once the count reaches the configured threshold, or otherwise rolls a random
 * chance, and resets the count whenever a reward is granted. rewardPearl posts the grant to
 * red/beans with up to three attempts, three seconds apart.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RedPacketService extends BaseService<RedPacketConfigV2> {

    /**
     * Starts true so the first check fetches the config; only onUpdateConfigSuccess clears it, and
     * nothing here sets it back.
     */
    private boolean expired = true;
    private static final int RETRY_COUNT = 3;
    private static final String KEY_ARTIFICE_COUNT = "ARTIFICE_COUNT";
    private static final String KEY_LUCKY_COUNT = "LUCKY_COUNT";


    /**
     * Bound to the main looper, so the delayed interstitial and the reward retries run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected String getRequestAction() {
        return "base/tv/config/v4";
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    public void reportLevel(int gateNumber) {
        // The key event goes out only at or above the InitConfigService threshold: with key level
        // 10, gates 10 and 11 are reported and gate 9 is not. The gate/num post below is sent for
        // every gate, and its callbacks do nothing.
        if (gateNumber >= ServiceManager.getService(InitConfigService.class).getKeyLevel()) {
            TrackingIOHelper.reportKeyEvent(gateNumber);
        }
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("gateNumber", gateNumber);
        requestParams.put("starts", 0);
        postRequest("gate/num", requestParams, new RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String action, BaseRespBean item, String extendMsg) {
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
            }

            @Override
            public void onPostRequestServerError(String response, String code, String msg) {
            }
        });
    }

    /**
     * After 500 ms, shows an interstitial whose id and source are both the source number as a
     * string; every callback is left empty.
     */
    public void showIntersitialDelay(int source) {
        //延迟展示插屏广告
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdData adData = new AdData();
                adData.setId("" + source);
                adData.setSource("" + source);
                adData.setType("interstitial");
                XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
                    @Override
                    public void onAdPlay() {

                    }

                    @Override
                    public void onAdOver() {

                    }

                    @Override
                    public void onAdOver(String source) {

                    }

                    @Override
                    public void onAdError() {

                    }

                    @Override
                    public void onAdCD() {

                    }
                });
            }
        }, 500);
    }

    public void onCombine() {
        if (getLuckyCountDown() == 0) {//小于等于0代表必发
            // The lucky counter is raised before the reward, so the start and over events carry
            // the new count (1 on the first guaranteed reward). After that first one,
            // getLuckyCountDown switches to the second threshold.
            resetArtificeCount();
            addLuckCount();
            //走独立逻辑 必发
            rewardPearl(true);
        } else {
            if (config != null && config.data != null) {
                if (config.data.probability > 0) {
                    Random random = new Random();
                    // nextFloat is in [0, 1): a probability of 0.3 grants on about 30% of
                    // combines, and 1 or more grants every time. A random grant resets the
                    // artifice count but leaves the lucky count alone, and is sent as non-lucky.
                    if (random.nextFloat() < config.data.probability) {
                        resetArtificeCount();
                        rewardPearl(false);
                    }
                }
            }
        }
    }

    public void onArtifice() {
        addArtificeCount();
    }


    /**
     * Threshold is times[0] until the first lucky reward and times[1] afterwards, or 99999 when
     * times is missing or shorter than two. Example: times {5, 8} with artifice count 3 gives 2
     * before any lucky reward and 5 after one.
     */
    public int getLuckyCountDown() {
        int maxCount = 99999;
        if (config != null && config.data != null) {
            if (config.data.times != null && config.data.times.length >= 2) {
                maxCount = hasLucky() ? config.data.times[1] : config.data.times[0];
            }
        }
        return Math.max(0, maxCount - getArtificeCount());
    }

    private int getArtificeCount() {
        return DataCenter.getInt(KEY_ARTIFICE_COUNT, 0);
    }

    private void addArtificeCount() {
        DataCenter.putInt(KEY_ARTIFICE_COUNT, getArtificeCount() + 1);
    }

    private void resetArtificeCount() {
        DataCenter.putInt(KEY_ARTIFICE_COUNT, 0);
    }

    private boolean hasLucky() {
        return DataCenter.getInt(KEY_LUCKY_COUNT, 0) > 0;
    }

    private int getLuckyCount() {
        return DataCenter.getInt(KEY_LUCKY_COUNT, 0);
    }

    private void addLuckCount() {
        DataCenter.putInt(KEY_LUCKY_COUNT, getLuckyCount() + 1);
    }

    private void rewardPearl(boolean isLucky) {
        // Fires the start event once per reward, for example "PEARL_REWARD_START:true:2" or
        // "PEARL_REWARD_START:false". Retries call the two-argument overload, so they never repeat
        // this event.
        UnityNative.OnEvent("PEARL_REWARD_START:" + isLucky + (isLucky ? (":" + getLuckyCount()) : ""));
        rewardPearl(RETRY_COUNT, isLucky);
    }

    private void rewardPearl(int retryCount, boolean isLucky) {
        Map<String, Object> requestParams = new HashMap<>();
        // Requests the current GameDataService amount plus one, as a string. Type 7 matches the
        // onReward(7, 1) applied locally on success.
        requestParams.put("amount", "" + (ServiceManager.getService(GameDataService.class).getAmount() + 1));
        requestParams.put("type", 7);
        requestParams.put("double", isLucky);
        postRequest("red/beans", requestParams, new RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String action, BaseRespBean item, String extendMsg) {
                ServiceManager.getService(GameDataService.class).onReward(7, 1);
                UnityNative.OnEvent("PEARL_REWARD_OVER:" + isLucky + (isLucky ? (":" + getLuckyCount()) : ""));
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                // Attempts count down from RETRY_COUNT: 3 fails to 2, which retries; 2 fails to 1,
                // which retries; 1 fails to 0, which logs the error code. That is three attempts
                // in total.
                int newCount = retryCount - 1;
                if (newCount > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rewardPearl(newCount, isLucky);
                        }
                    }, 3000);
                } else {
                    XSSDKDebug.onError("ERROR_PEARLREWARD_" + code);
                }
            }

            @Override
            public void onPostRequestServerError(String response, String code, String msg) {
                // Server errors are logged only and never retried.
                XSSDKDebug.onError("ERROR_PEARLREWARD_SVERROR_" + code);
            }
        });
    }

}
