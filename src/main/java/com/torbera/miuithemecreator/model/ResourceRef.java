/*
 * Points from one resource to another by copying the target's local id, extra metadata and file
 * paths, together with a code given by the caller, and serializes that snapshot to JSON.
 * ResourceInfo holds these in its parent and sub lists.
 */
package com.torbera.miuithemecreator.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceRef {
    private String localId;
    private String resourceCode;
    private Map<String, String> extraMeta = new HashMap<String, String>();
    private String metaPath;
    private String contentPath;

    private static Object toJsonValue(Object obj) {
        return obj == null ? JSONObject.NULL : obj;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("localId", toJsonValue(localId));
            jsonObject.put("resourceCode", toJsonValue(resourceCode));
            JSONObject extraMetaJson = new JSONObject();
            for (String key : extraMeta.keySet()) {
                extraMetaJson.put(key, toJsonValue(extraMeta.get(key)));
            }
            jsonObject.put("extraMeta", extraMetaJson);
            jsonObject.put("metaPath", toJsonValue(metaPath));
            jsonObject.put("contentPath", toJsonValue(contentPath));
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    /**
     * Leaves the strings null and extraMeta empty, so toJson gives null values and {}.
     */
    public ResourceRef() {

    }

    /**
     * The extraMeta map is copied, so later edits to the info's map do not reach this reference.
     */
    public ResourceRef(ResourceInfo info, String code) {
        this.localId = info.getLocalId();
        this.resourceCode = code;
        this.extraMeta = new HashMap<String, String>(info.getExtraMeta());
        this.metaPath = info.getMetaPath();
        this.contentPath = info.getContentPath();
    }
}
