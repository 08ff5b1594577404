package com.valrera.android.xsbusi.module;

public class RedPacketConfigV2 extends BaseRespBean {
    public Data data;

    public static class Data {
        /** The chance of a random pearl reward on each combine. */
        public float probability;
        /** Artifices before a guaranteed reward: times[0] for the first, times[1] after it. */
        public int[] times;
    }
}
