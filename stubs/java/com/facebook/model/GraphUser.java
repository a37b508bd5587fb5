// Stand-in for the Facebook SDK (sign-in service): the signed-in user of a "/me" answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }
}
