/*
 * Server answer whose data holds the withdraw item list.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawConfigV3 extends BaseRespBean {
    public WithdrawConfigBean data;
}
