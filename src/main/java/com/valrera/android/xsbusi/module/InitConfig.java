package com.valrera.android.xsbusi.module;

public class InitConfig extends BaseRespBean {
    public Data data;

    public static class Data {
        /** From this level on, reportLevel sends a key event. */
        public int keyLevel;
    }
}
