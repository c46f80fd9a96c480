// Stand-in for the push service SDK: one inbox message, read from the JSON the service sends:
// "message_id", "title", "body" and an optional "extra" object of app-defined values.
package com.urbanairship.richpush;

import org.json.JSONObject;

public class RichPushMessage {

    private final JSONObject rawMessageJSON;

    public RichPushMessage(JSONObject rawMessageJSON) {
        this.rawMessageJSON = rawMessageJSON;
    }

    public String getMessageId() {
        return rawMessageJSON.optString("message_id");
    }

    public String getTitle() {
        return rawMessageJSON.optString("title");
    }

    public String getBody() {
        return rawMessageJSON.optString("body");
    }

    public JSONObject getRawMessageJSON() {
        return rawMessageJSON;
    }
}
