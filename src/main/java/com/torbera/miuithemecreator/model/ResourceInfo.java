/*
 * Holds the metadata of one resource (ids, hash, platform, size, version, localized texts, image
 * lists, related resources and file paths) and turns it into a single JSONObject. Setters and
 * put/add methods fill the fields, getters hand back the stored objects themselves, and toJson
 * writes each field under a key of the same name. ResourcePath and ResourceRef entries serialize
 * themselves through their own toJson. Null strings become JSON null, so their keys still appear
 * in the output.
 */
package com.torbera.miuithemecreator.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceInfo {
    private String localId;
    private String onlineId;
    private String assemblyId;
    private String productId;
    private String hash;
    private int platform;
    private long size;
    private long updatedTime;
    private String version;
    /**
     * Maps start empty, so toJson writes {} for a map that was never filled.
     */
    private Map<String, String> authors = new HashMap<String, String>();
    private Map<String, String> designers = new HashMap<String, String>();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, String> descriptions = new HashMap<String, String>();
    /**
     * String lists keyed by locale; getBuiltInThumbnails and putBuiltInThumbnail read and write
     * one locale's list.
     */
    private Map<String, List<String>> builtInThumbnails = new HashMap<String, List<String>>();
    private Map<String, List<String>> builtInPreviews = new HashMap<String, List<String>>();
    private List<ResourcePath> thumbnails = new ArrayList<ResourcePath>();
    private List<ResourcePath> previews = new ArrayList<ResourcePath>();
    private List<ResourceRef> parentResources = new ArrayList<ResourceRef>();
    private List<ResourceRef> subResources = new ArrayList<ResourceRef>();
    private Map<String, String> extraMeta = new HashMap<String, String>();
    private String metaPath;
    private String contentPath;
    private String rightsPath;

    /**
     * org.json drops a key whose value is null, so null is swapped for JSONObject.NULL to keep the
     * key; a null hash serializes as "hash":null.
     */
    private static Object toJsonValue(Object obj) {
        return obj == null ? JSONObject.NULL : obj;
    }

    private static JSONObject toJsonListMap(Map<String, List<String>> object) {
        JSONObject json = new JSONObject();
        // A JSONException ends the loop, and the keys added so far are returned, so the caller
        // still gets an object.
        try {
            for (String key : object.keySet()) {
                // Each list becomes a JSON array in list order; en mapped to [a, b] gives
                // {"en":["a","b"]}.
                json.put(key, new JSONArray(object.get(key)));
            }
        } catch (JSONException ignored) { }
        return json;
    }

    private static JSONObject toJsonMap(Map<String, String> object) {
        JSONObject json = new JSONObject();
        try {
            for (String key : object.keySet()) {
                // Values pass through toJsonValue, so a null entry is kept as a key with a JSON
                // null value.
                json.put(key, toJsonValue(object.get(key)));
            }
        } catch (JSONException ignored) { }
        return json;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setLocalId(String id) {
        this.localId = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    /**
     * Returns the stored map itself, not a copy, so edits made by the caller change this object
     * and its next toJson output.
     */
    public Map<String, String> getDesigners() {
        return designers;
    }

    public String getLocalId() {
        return localId;
    }

    public String getMetaPath() {
        return metaPath;
    }

    public int getPlatform() {
        return platform;
    }

    public long getSize() {
        return size;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Builds a fresh object from the current field values on each call. If a put throws
     * JSONException, the remaining keys are skipped and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("localId", toJsonValue(localId));
            jsonObject.put("onlineId", toJsonValue(onlineId));
            jsonObject.put("assemblyId", toJsonValue(assemblyId));
            jsonObject.put("productId", toJsonValue(productId));
            jsonObject.put("hash", toJsonValue(hash));
            // Primitive fields cannot be null, so they are written as numbers without toJsonValue.
            jsonObject.put("platform", platform);
            jsonObject.put("size", size);
            jsonObject.put("updatedTime", updatedTime);
            jsonObject.put("version", toJsonValue(version));
            jsonObject.put("authors", toJsonMap(this.authors));
            jsonObject.put("designers", toJsonMap(this.designers));
            jsonObject.put("titles", toJsonMap(this.titles));
            jsonObject.put("descriptions", toJsonMap(this.descriptions));
            jsonObject.put("builtInThumbnails", toJsonListMap(this.builtInThumbnails));
            jsonObject.put("builtInPreviews", toJsonListMap(this.builtInPreviews));
            JSONArray thumbnailArray = new JSONArray();
            // Each path and reference serializes itself, and the array keeps the list order.
            for (ResourcePath path : thumbnails) {
                thumbnailArray.put(path.toJson());
            }
            jsonObject.put("thumbnails", thumbnailArray);
            JSONArray previewsArray = new JSONArray();
            for (ResourcePath path : previews) {
                previewsArray.put(path.toJson());
            }
            jsonObject.put("previews", previewsArray);
            JSONArray parentResourcesArray = new JSONArray();
            for (ResourceRef ref : parentResources) {
                parentResourcesArray.put(ref.toJson());
            }
            jsonObject.put("parentResources", parentResourcesArray);
            JSONArray subResourcesArray = new JSONArray();
            for (ResourceRef ref : subResources) {
                subResourcesArray.put(ref.toJson());
            }
            jsonObject.put("subResources", subResourcesArray);
            jsonObject.put("extraMeta", toJsonMap(extraMeta));
            jsonObject.put("metaPath", toJsonValue(this.metaPath));
            jsonObject.put("contentPath", toJsonValue(this.contentPath));
            jsonObject.put("rightsPath", toJsonValue(this.rightsPath));
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }


    /**
     * Returns null when no list was stored for this locale.
     */
    public List<String> getBuiltInThumbnails(String locale) {
        return builtInThumbnails.get(locale);
    }

    public Map<String, List<String>> getBuiltInThumbnailMap() {
        return builtInThumbnails;
    }

    /**
     * Keeps the caller's map itself, so later changes made through that reference show up here.
     */
    public void setDescriptions(Map<String, String> descriptions) {
        this.descriptions = descriptions;
    }

    public void setDesigners(Map<String, String> designers) {
        this.designers = designers;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Replaces any list already stored for the same locale.
     */
    public void putBuiltInThumbnail(String locale, List<String> thumbnails) {
        this.builtInThumbnails.put(locale, thumbnails);
    }

    public void setBuiltInThumbnails(Map<String, List<String>> builtInThumbnails) {
        this.builtInThumbnails = builtInThumbnails;
    }


    public String getContentPath() {
        return contentPath;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public Map<String, List<String>> getBuiltInPreviewMap() {
        return builtInPreviews;
    }

    public Map<String, String> getExtraMeta() {
        return extraMeta;
    }

    public String getHash() {
        return hash;
    }

    public void setAuthors(Map<String, String> authors) {
        this.authors = authors;
    }

    public void setBuiltInPreviews(Map<String, List<String>> builtInPreviews) {
        this.builtInPreviews = builtInPreviews;
    }

    public List<String> getBuiltInPreviews(String locale) {
        return builtInPreviews.get(locale);
    }


    /**
     * Appends without a duplicate check, so a reference added twice appears twice in the
     * subResources array.
     */
    public void addSubResource(ResourceRef resourceRef) {
        this.subResources.add(resourceRef);
    }

    public void putBuiltInPreview(String locale, List<String> previews) {
        this.builtInPreviews.put(locale, previews);
    }

    public void addParentResource(ResourceRef resourceRef) {
        parentResources.add(resourceRef);
    }

    public Map<String, String> getAuthors() {
        return authors;
    }
}
