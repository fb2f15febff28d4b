/*
 * Collects the app id, timestamp, version and token through setters and renders them as one JSON
 * object. A string left unset stays null, and org.json drops a key whose value is null, so that
 * field is missing from the output rather than written as null.
 */
package com.zalsalio.oldfix.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the AppGetAll request; toString gives the JSON that is posted.
 */
public class AppConfigRequestEntity {
    private String appId;
    private long timestamp;
    private String ver;
    private String token;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("appId", appId).put("timestamp", timestamp)
                    .put("ver", ver).put("token", token).toString();
        } catch (JSONException e) {
            // The keys are fixed literals and the only number is a long, so put has no cause to
            // throw here; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
