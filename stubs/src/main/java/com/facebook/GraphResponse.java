// Stand-in for the Facebook SDK's GraphResponse (the real SDK can't run on the Robolectric host).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    /** The answer's body, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? error : jsonObject) + "}";
    }
}
