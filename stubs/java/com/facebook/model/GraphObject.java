// Stand-in for the Facebook SDK's GraphObject: a Graph API object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    public JSONObject getInnerJSONObject();
}
