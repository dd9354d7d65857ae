package com.bokecc.sdk.mobile.b;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is being played: the quality chosen and the priority of the copy played.
 */
public class PlayInfo {
    private int quality;
    private int priority;

    public PlayInfo() {
    }

    /**
     * From the whole playinfo answer: the quality starts at response.defaultquality (0 when the
     * answer has none).
     */
    public PlayInfo(JSONObject root) throws JSONException {
        quality = root.getJSONObject("response").optInt("defaultquality");
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
