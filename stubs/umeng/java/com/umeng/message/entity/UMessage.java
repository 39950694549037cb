// Stand-in for the Umeng push SDK: a push message, built from its JSON as the SDK hands it to the
// click handler: "action", "activity" and the "extra" object of string values.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class UMessage {
    public String action;
    public String activity;
    public Map<String, String> extra;

    public UMessage(JSONObject json) {
        action = json.optString("action", "");
        activity = json.optString("activity", "");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }
}
