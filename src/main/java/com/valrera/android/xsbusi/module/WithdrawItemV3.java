package com.valrera.android.xsbusi.module;

public class WithdrawItemV3 {
    public int id;
    /** 1: limited by residue. */
    public int type;
    public int residue;
    public int redBeans;

    /** Takes the next tier's values; without one the item stays as it is. */
    public void updateItem(WithdrawItemV3 next) {
        if (next == null) {
            return;
        }
        id = next.id;
        type = next.type;
        residue = next.residue;
        redBeans = next.redBeans;
    }
}
