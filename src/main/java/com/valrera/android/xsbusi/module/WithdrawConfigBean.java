/*
 * Payload holding the list of withdraw items the server offers.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class WithdrawConfigBean {
    public List<WithdrawItemV3> withdrawConfigs;
}
