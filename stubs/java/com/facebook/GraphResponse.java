// Stand-in for the Facebook SDK's GraphResponse: the local answer to a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject json, FacebookRequestError error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    /** The answer's object; null when the request failed. */
    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : "graphObject: " + json) + "}";
    }
}
