/*
 * Parses one quality entry of the play info JSON into a description and play URLs keyed by
 * priority, ordered highest priority first so firstEntry gives the preferred copy.
 */
package com.bokecc.sdk.mobile.b;

import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QualityInfo {
    private String description;
    private TreeMap<Integer, String> urlsByPriority;

    /**
     * Leaves both fields null, so getUrlsByPriority returns null.
     */
    public QualityInfo() {   
    }

    public QualityInfo(JSONObject info) throws JSONException {
        this.description = info.getString("desp");

        // 按优先级从高到低排序
        TreeMap<Integer, String> urlsByPriority = new TreeMap<Integer, String>(Collections.reverseOrder());
        JSONArray copies = info.getJSONArray("copies");
        for (int i = 0; i < copies.length(); i++) {
            JSONObject copy = copies.getJSONObject(i);
            // Copies that share a priority overwrite each other, keeping the last one listed; a
            // missing field throws JSONException.
            urlsByPriority.put(copy.getInt("priority"), copy.getString("playurl"));
        }

        this.urlsByPriority = urlsByPriority;
    }

    public String getDescription() {
        return description;
    }

    public TreeMap<Integer, String> getUrlsByPriority() {
        return urlsByPriority;
    }
}
