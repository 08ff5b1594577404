package com.anythink.core.api;

/**
 * Stand-in for the AnyThink ad SDK: an ad error. This stand-in uses "4002", no placement.
 */
public class AdError {
    private final String code;

    public AdError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
