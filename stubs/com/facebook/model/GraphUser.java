/* Stand-in for the Facebook SDK 3.x GraphUser (a sign-in service, not rebuilt here). */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
