package com.valrera.android.xsbusi.gamemodule;

/**
 * A withdraw result as the game reads it.
 */
public class WithdrawResult {
    public int code;
    public String msg;
    public boolean hasCheck;

    public WithdrawResult(int code, String msg, boolean hasCheck) {
        this.code = code;
        this.msg = msg;
        this.hasCheck = hasCheck;
    }
}
