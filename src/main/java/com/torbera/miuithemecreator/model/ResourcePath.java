/*
 * Pairs a local and an online path and serializes them to JSON, writing null for an unset path
 * rather than dropping its key.
 */
package com.torbera.miuithemecreator.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcePath {
    private String localPath;
    private String onlinePath;

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("localPath", localPath == null ? JSONObject.NULL : localPath);
            jsonObject.put("onlinePath", onlinePath == null ? JSONObject.NULL : onlinePath);
        } catch (JSONException ignored) {}
        return jsonObject;
    }
}
