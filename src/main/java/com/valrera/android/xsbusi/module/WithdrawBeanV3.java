package com.valrera.android.xsbusi.module;

public class WithdrawBeanV3 extends BaseRespBean {
    public Data data;

    public static class Data {
        public String fjAccount;
        /** The next tier of the item withdrawn. */
        public WithdrawItemV3 withdrawConfigs;
    }
}
