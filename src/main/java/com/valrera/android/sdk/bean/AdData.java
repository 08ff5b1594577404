/*
 * Describes one ad to show: AdID maps its type to a placement, and its source is passed back in
 * onAdOver(source) when the ad closes.
 */
package com.valrera.android.sdk.bean;

public class AdData {
    private String id;
    private String source;
    /** The ad type, such as "interstitial". */
    private String type;

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
