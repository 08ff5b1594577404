/*
 * Drives cash withdrawal for the game. It loads a withdraw config from withdraw/config/v3 that
 * expires each day, checks a request locally, and posts it with an FMAgent blackBox token. Every
 * result is sent to the game as JSON through the bridge's "withdraw" callback. withdrawDoing and
 * withdrawStartTime act as a single-request guard: withdraw sets them, and sendWithdrawResult,
 * which every result passes through, clears them. On success, or on the server's wait code, the
 * balance is debited, the item's residue decremented and its next tier applied before
 * restoreConfig. Withdraw history is fetched separately, with status codes folded into fewer
 * values.
 */
package com.valrera.android.xsbusi.service;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.tongdun.android.shell.FMAgent;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawServiceV3 extends BaseService<WithdrawConfigV3> {
    private boolean hasCheckWithdrawBack;
    /**
     * Set and cleared both by withdraw and by its request callbacks.
     */
    private volatile boolean withdrawDoing;
    private volatile long withdrawStartTime;

    @Override
    protected String getRequestAction() {
        return "withdraw/config/v3";
    }

    @Override
    protected boolean isExpired() {
        // Expired when there is no data, or when isToday rejects the stored timeStamp, so the
        // config is refetched once per day.
        if (null == config || config.data == null)
            return true;
        return !isToday(config.timeStamp);
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("status", 0);
        return params;
    }

    /**
     * 10 * 60 * 1000 = 600000 ms, the minimum wall-clock gap between FMAgent.init calls.
     */
    private static final int FMAGENT_INIT_INTERVAL = 10 * 60 * 1000;
    private long lastFMAgentInit = 0;

    public WithdrawConfigBean getGameConfig() {
        // While expired, this starts an update, reports a config error and returns null, so
        // callers get null until a fetch succeeds. Because lastFMAgentInit starts at 0, the first
        // non-expired call always initialises FMAgent.
        if (isExpired()) {
            checkConfigUpdate();
            reportConfigError();
            return null;
        }

        if (System.currentTimeMillis() - lastFMAgentInit > FMAGENT_INIT_INTERVAL) {
            FMAgent.init(XSBusi.context, FMAgent.ENV_PRODUCTION);
            lastFMAgentInit = System.currentTimeMillis();
        }

        return config.data;
    }

    /**
     * Local result codes sent in WithdrawResult, separate from the server's string codes held in
     * RESPCODE_*.
     */
    private static final int CODE_WITHDRAW_SUCCESS = 0;
    private static final int CODE_WITHDRAWSIGN_SUCCESS = 0;
    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_CONDITION_ERROR = 1004;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    private static final int CODE_WXBIND_ERROR = 1007;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final int CODE_WITHDRAWSIGN_ERROR = 2001;

    public void withdraw(int withdrawId) {
        // A repeat call within 90 s of the start only shows a toast and sends no result. Example:
        // started at elapsed 100000 ms, a call at 150000 is blocked, while one at 200000 proceeds.
        // elapsedRealtime is monotonic, so changing the wall clock cannot extend or skip this
        // window.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawStartTime < 90 * 1000) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msg", "提现正在进行中，请耐心等待");
                BridgeHelper.getBridge().XSSdkCallback("toast", jsonObject.toString());
            } catch (Exception e) {

            }
            return;
        }
        // Reaching here with the flag still set means the earlier request never produced a result
        // within 90 s; it is logged and replaced.
        if (withdrawDoing) {
            XSSDKDebug.onError("ERROR_WITHDRAW_1008");
        }
        // Set before any check so that every early failure below also clears it through
        // sendWithdrawResult.
        withdrawDoing = true;
        withdrawStartTime = SystemClock.elapsedRealtime();

        if (!UnityNative.hasRegister()) {
            sendWithdrawResult(new WithdrawResult(CODE_WXBIND_ERROR, "请先绑定微信", false));
            return;
        }

        String blackBox = FMAgent.onEvent(XSBusi.context);
        if (TextUtils.isEmpty(blackBox)) {
            sendWithdrawResult(new WithdrawResult(CODE_BLACKBOX_ERROR, "正在检测支付环境，请稍后重试。", false));
            XSSDKDebug.onError("ERROR_WITHDRAW_1001");
            return;
        }

        WithdrawItemV3 withdrawItem = getWithdrawItemById(withdrawId);

        if (null == withdrawItem) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, "提现额度未开启", true));
            XSSDKDebug.onError("ERROR_WITHDRAW_1002");
            return;
        }

        // Only type 1 items have a limited count, and they are refused when residue is exactly 0.
        if (hasTimeLimit(withdrawItem) && withdrawItem.residue == 0) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "您已领取该福利", true));
            return;
        }

        // Local balance check: redBeans 300 against an amount of 250 is refused.
        if (withdrawItem.redBeans > ServiceManager.getService(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR, "余额不足，无法提现", true));
            return;
        }

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("blackBox", blackBox);
            params.put("n", withdrawId);
            params.put("types", 10);
            postRequest("withdraw", params, new RequestHandler<WithdrawBeanV3>() {
                @Override
                public void onPostRequestSuccess(String action, WithdrawBeanV3 item, String extendMsg) {
                    // The balance is debited by the item's redBeans before the response data is
                    // read, even when item.data is null.
                    ServiceManager.getService(GameDataService.class).onWithdraw(withdrawItem.redBeans);

                    if (item.data != null) {
                        if (!TextUtils.isEmpty(item.data.fjAccount))
                            ServiceManager.getService(GameDataService.class).updateFjAmount(Utils.getIntValue(item.data.fjAccount));
                        // Both calls change the item inside config.data.withdrawConfigs in place,
                        // so getWithdrawItemById and hasWithdrawItem see it immediately.
                        withdrawItem.residue--;
                        withdrawItem.updateItem(item.data.withdrawConfigs);//更新下一次提现梯度
                        restoreConfig();
                        // Logged under the wait code when residue remains but the response brought
                        // no next tier.
                        if (withdrawItem.residue != 0 && item.data.withdrawConfigs == null)
                            XSSDKDebug.onError("ERROR_WITHDRAW_" + RESPCODE_WAIT_WITHDRAW);
                    }
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, "" + item.msg, true));
                }

                @Override
                public void onPostRequestFail(String action, int code, String msg) {
                    onWithdrawReuqestError("" + msg, false);
                }

                @Override
                public void onPostRequestServerError(String response, String code, String msg) {
                    WithdrawItemV3 newWithdrawItem = null;
                    String fjAccount = null;
                    try {
                        // The raw error body is parsed to pick up fjAccount and the next tier; a
                        // parse failure is ignored and leaves both null.
                        WithdrawBeanV3 serverError = JSON.parseObject(response, WithdrawBeanV3.class);
                        if (serverError.data != null) {
                            fjAccount = serverError.data.fjAccount;
                            newWithdrawItem = serverError.data.withdrawConfigs;
                        }
                    } catch (Exception e) {

                    }
                    if (!TextUtils.isEmpty(fjAccount)) {
                        ServiceManager.getService(GameDataService.class).updateFjAmount(Utils.getIntValue(fjAccount));
                        restoreConfig();
                    }
                    // HASDRAW is reported with hasCheck true. WAIT_WITHDRAW updates local state
                    // like a success but is reported as CODE_WITHDRAW_ERROR with the server
                    // message. Any other code is reported with hasCheck false.
                    if (RESPCODE_HASDRAW.equals(code)) {
                        onWithdrawReuqestError("" + msg, true);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(code)) {
                        ServiceManager.getService(GameDataService.class).onWithdraw(withdrawItem.redBeans);
                        withdrawItem.residue--;
                        withdrawItem.updateItem(newWithdrawItem);//更新下一次提现梯度
                        restoreConfig();
                        onWithdrawReuqestError("" + msg, true);
                        if (withdrawItem.residue != 0 && newWithdrawItem == null)
                            XSSDKDebug.onError("ERROR_WITHDRAW_" + RESPCODE_WAIT_WITHDRAW);
                    } else {
                        onWithdrawReuqestError("" + msg, false);
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building or posting the request still produces a result, which
            // releases the guard.
            onWithdrawReuqestError("提现异常", false);
        }
    }

    private static final String RESPCODE_HASDRAW = "100008";
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";

    public void onWithdrawReuqestError(String msg, boolean hasCheck) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, hasCheck));
    }

    private void sendWithdrawResult(WithdrawResult result) {
        // The guard is cleared before the bridge call, so the game may start another withdraw as
        // soon as it receives this result.
        withdrawDoing = false;
        withdrawStartTime = 0;
        BridgeHelper.getBridge().XSSdkCallback("withdraw", JSON.toJSONString(result));
    }

    private WithdrawItemV3 getWithdrawItemById(int n) {
        // Returns the first item whose id equals n, or null when none matches or no list is loaded.
        if (config == null || config.data == null || config.data.withdrawConfigs == null)
            return null;
        for (WithdrawItemV3 itemV3 : config.data.withdrawConfigs) {
            if (itemV3.id == n)
                return itemV3;
        }
        return null;
    }

    public void getWithdrawRecord(int maxId) {
        Map<String, Object> params = new HashMap<>();
        params.put("maxId", maxId);
        // maxId is passed through unchanged. On failure or server error, a list holding only code
        // and msg is sent, so each outcome reaches the game as a withdraw_record callback.
        postRequest("/withdraw/list", params, new RequestHandler<WithdrawRecordList>() {
            @Override
            public void onPostRequestSuccess(String action, WithdrawRecordList item, String extendMsg) {
                setRecordStatus(item);
                sendWithdrawRecord(item);
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                WithdrawRecordList recordList = new WithdrawRecordList();
                recordList.code = "" + code;
                recordList.msg = msg;
                sendWithdrawRecord(recordList);
            }

            @Override
            public void onPostRequestServerError(String response, String code, String msg) {
                WithdrawRecordList recordList = new WithdrawRecordList();
                recordList.code = code;
                recordList.msg = msg;
                sendWithdrawRecord(recordList);
            }
        });
    }

    private void setRecordStatus(WithdrawRecordList recordList) {
        if (recordList != null && recordList.data != null) {
            for (WithdrawRecord record : recordList.data) {
                // Statuses 4, 5, 10 and 11 become 2, statuses 0 and 3 become 6, and others stay as
                // they are; for example, 10 is sent as 2.
                if (record.status == 4 || record.status == 5 || record.status == 10 || record.status == 11)
                    record.status = 2;
                else if (record.status == 0 || record.status == 3)
                    record.status = 6;
            }
        }
    }

    private void sendWithdrawRecord(WithdrawRecordList recordList) {
        BridgeHelper.getBridge().XSSdkCallback("withdraw_record", JSON.toJSONString(recordList));
    }

    private boolean hasTimeLimit(WithdrawItemV3 item) {
        // Type 1 marks an item with a limited count tracked in residue.
        return item.type == 1;
    }

    public boolean isWithdrawRedotShow() {
        return hasWithdrawItem();
    }

    public boolean hasWithdrawItem() {
        // True when any item is neither a type 1 item with residue ≤ 0 nor priced above the
        // current amount. Example: amount 400 with items {type 1, residue 0, 100} and {type 0,
        // 500} gives false. Expiry is not checked.
        if (config != null && config.data != null && config.data.withdrawConfigs != null) {
            for (WithdrawItemV3 item : config.data.withdrawConfigs) {
                if ((hasTimeLimit(item) && item.residue <= 0) || item.redBeans > ServiceManager.getService(GameDataService.class).getAmount())
                    continue;
                return true;
            }
        }
        return false;
    }
}
