/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;

    public GraphResponse(JSONObject object) {
        mObject = object;
    }

    public JSONObject getJSONObject() {
        return mObject;
    }
}
