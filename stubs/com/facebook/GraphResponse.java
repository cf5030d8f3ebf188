// Stand-in for the Facebook SDK: a Graph answer, either a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;
    private final String rawResponse;

    GraphResponse(JSONObject json, FacebookRequestError error, String rawResponse) {
        this.json = json;
        this.error = error;
        this.rawResponse = rawResponse;
    }

    /** Null when the request failed. */
    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
