package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.database.DataCenter;

/**
 * The player's red-bean balance and the cash account that the server reports, kept in DataCenter.
 */
public class GameDataService {
    private static final String KEY_AMOUNT = "RED_BEANS_AMOUNT";
    private static final String KEY_FJ_AMOUNT = "FJ_AMOUNT";

    public int getAmount() {
        return DataCenter.getInt(KEY_AMOUNT, 0);
    }

    public void onReward(int type, int count) {
        DataCenter.putInt(KEY_AMOUNT, getAmount() + count);
    }

    public void onWithdraw(int redBeans) {
        DataCenter.putInt(KEY_AMOUNT, getAmount() - redBeans);
    }

    public void updateFjAmount(int fjAmount) {
        DataCenter.putInt(KEY_FJ_AMOUNT, fjAmount);
    }
}
