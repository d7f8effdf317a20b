// Stand-in for Facebook's Graph API server: an in-memory table of the access tokens issued by the
// stand-in sign-in and the profile each one belongs to. The real server can't be reached from the
// Robolectric host.
package com.facebook.internal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class GraphServer {
    private static final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();

    private GraphServer() {
    }

    public static synchronized void grant(String token, JSONObject profile) {
        profiles.put(token, profile);
    }

    /** The profile the token was issued for, or null if the token is unknown or revoked. */
    public static synchronized JSONObject profileFor(String token) {
        return token == null ? null : profiles.get(token);
    }

    /** Returns true if the token was known. */
    public static synchronized boolean revoke(String token) {
        return token != null && profiles.remove(token) != null;
    }
}
