// Stand-in for the Facebook SDK (sign-in service): object of a graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + json;
    }
}
