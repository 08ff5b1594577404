package com.valrera.android.xsbusi.module;

public class WithdrawRecord {
    /** getWithdrawRecord(maxId) pages the records by this id. */
    public int id;
    public int status;
    public String amount;
    public String time;
}
