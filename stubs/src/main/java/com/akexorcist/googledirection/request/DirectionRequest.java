// Stand-in for GoogleDirectionLibrary's request builder: the real one asks Google's Directions
// server, which the Robolectric host can't reach. This one plays the route server plainly: status
// "OK" and one route with one leg running straight from the origin to the destination (its
// direction points are the two ends, its bounds the box around them). The answer (or the failure,
// when an end is missing) is delivered on the main looper, as the real asynchronous call does.
package com.akexorcist.googledirection.request;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.model.Bound;
import com.akexorcist.googledirection.model.Coordination;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class DirectionRequest {
    private final String serverKey;
    private LatLng origin;
    private LatLng destination;
    private String transportMode;
    private String language;
    private String unit;

    public DirectionRequest(String serverKey) {
        this.serverKey = serverKey;
    }

    public DirectionRequest from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public DirectionRequest to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public DirectionRequest transportMode(String transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public DirectionRequest language(String language) {
        this.language = language;
        return this;
    }

    public DirectionRequest unit(String unit) {
        this.unit = unit;
        return this;
    }

    public void execute(final DirectionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (origin == null || destination == null) {
                    callback.onDirectionFailure(new IllegalStateException("Origin and destination are required"));
                    return;
                }
                // Always answers "OK" with one straight leg from origin to destination, whatever
                // the transport mode, language or unit. The real library sends these and the
                // server key to Google's Directions API and returns the routes it gets.
                Direction direction = answer();
                String rawBody;
                try {
                    rawBody = rawBody(direction);
                } catch (JSONException e) {
                    callback.onDirectionFailure(e);
                    return;
                }
                callback.onDirectionSuccess(direction, rawBody);
            }
        });
    }

    private Direction answer() {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        points.add(origin);
        points.add(destination);
        Leg leg = new Leg(new Coordination(origin), new Coordination(destination), points);
        LatLng southwest = new LatLng(Math.min(origin.latitude, destination.latitude),
                Math.min(origin.longitude, destination.longitude));
        LatLng northeast = new LatLng(Math.max(origin.latitude, destination.latitude),
                Math.max(origin.longitude, destination.longitude));
        Route route = new Route(new Bound(new Coordination(northeast), new Coordination(southwest)),
                Collections.singletonList(leg));
        return new Direction("OK", null, Collections.singletonList(route));
    }

    private static JSONObject point(LatLng latLng) throws JSONException {
        return new JSONObject().put("lat", latLng.latitude).put("lng", latLng.longitude);
    }

    /**
     * The body holds only the status, the bounds and each leg's start and end. A real Directions
     * API body also carries polylines, distances, durations and steps.
     */
    private static String rawBody(Direction direction) throws JSONException {
        JSONArray routes = new JSONArray();
        for (Route route : direction.getRouteList()) {
            JSONArray legs = new JSONArray();
            for (Leg leg : route.getLegList()) {
                legs.put(new JSONObject()
                        .put("start_location", point(leg.getStartLocation().getCoordination()))
                        .put("end_location", point(leg.getEndLocation().getCoordination())));
            }
            routes.put(new JSONObject()
                    .put("bounds", new JSONObject()
                            .put("northeast", point(route.getBound().getNortheastCoordination().getCoordination()))
                            .put("southwest", point(route.getBound().getSouthwestCoordination().getCoordination())))
                    .put("legs", legs));
        }
        return new JSONObject().put("status", direction.getStatus()).put("routes", routes).toString();
    }
}
