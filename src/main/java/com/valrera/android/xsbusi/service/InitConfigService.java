/*
 * Fetches the init config from the server's init/config action; getKeyLevel gives its key level,
 * or Integer.MAX_VALUE while no config is held.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.InitConfig;

public class InitConfigService extends BaseService<InitConfig> {

    @Override
    protected String getRequestAction() {
        return "init/config";
    }

    /** Without config no level is a key level. */
    public int getKeyLevel() {
        // A config without data counts as none.
        if (config == null || config.data == null) {
            return Integer.MAX_VALUE;
        }
        return config.data.keyLevel;
    }
}
