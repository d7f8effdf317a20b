// Stand-in for the Facebook SDK's GraphRequest: the real one talks to Facebook's Graph API, which
// the Robolectric host can't reach. This one answers from the in-memory GraphServer, which holds
// the profile the stand-in sign-in issued each token for. Supported: GET "me" (honouring the
// "fields" parameter) and DELETE "me/permissions" (revokes the token). Callbacks are posted to the
// main looper, as the real asynchronous request delivers them.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.GraphServer;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Returns nothing, while the real SDK's executeAsync returns the running task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /**
     * The answer comes from GraphServer. Only GET "me" and DELETE "me/permissions" succeed; any
     * other request gets an error response. The real SDK sends every request to the Graph API.
     */
    private GraphResponse execute() {
        String token = accessToken != null ? accessToken.getToken() : null;
        JSONObject profile = GraphServer.profileFor(token);
        if (profile == null) {
            return error("An active access token must be used to query information about the current user.");
        }
        String path = normalise(graphPath);
        try {
            if (path.equals("me") && httpMethod == HttpMethod.GET) {
                return new GraphResponse(this, selectFields(profile, parameters.getString("fields")), null);
            }
            if (path.equals("me/permissions") && httpMethod == HttpMethod.DELETE) {
                GraphServer.revoke(token);
                return new GraphResponse(this, new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return error(e.getMessage());
        }
        return error("Unsupported " + httpMethod + " request: " + graphPath);
    }

    private GraphResponse error(String message) {
        return new GraphResponse(this, null, new FacebookRequestError(message));
    }

    private static String normalise(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static JSONObject selectFields(JSONObject profile, String fields) throws JSONException {
        JSONObject answer = new JSONObject();
        if (fields == null || fields.trim().isEmpty()) {
            // Without "fields" the Graph API answers with the id and name only.
            copy(profile, answer, "id");
            copy(profile, answer, "name");
            return answer;
        }
        copy(profile, answer, "id");
        for (String field : fields.split(",")) {
            copy(profile, answer, field.trim());
        }
        return answer;
    }

    private static void copy(JSONObject from, JSONObject to, String key) throws JSONException {
        if (!key.isEmpty() && from.has(key)) {
            to.put(key, from.get(key));
        }
    }

    @Override
    public String toString() {
        return "GraphRequest{" + httpMethod + " " + graphPath + ", " + parameters + "}";
    }
}
