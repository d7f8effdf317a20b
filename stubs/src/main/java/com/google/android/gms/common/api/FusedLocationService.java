// Stand-in for the device side of Google Play services' fused location provider
// (LocationServices.FusedLocationApi): the real one lives in the Play services app, which the
// Robolectric host lacks. This one relays Android's own LocationManager: a request registers on every
// provider the device has (except "passive", which would repeat the others' fixes) and hands each fix
// to the app's listener; the newest last known fix, if any, comes first. App code reaches it through
// LocationServices.FusedLocationApi.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class FusedLocationService implements FusedLocationProviderApi {

    private static final int SUCCESS = 0;

    /**
     * Registers the listener; each fix any provider reports reaches it on the main looper.
     * Fixes are passed on as they come (minimum time and distance 0), whatever the request's interval.
     *
     * @throws IllegalStateException if the client is not connected
     */
    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        remove(client, listener);
        LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        final Relay relay = new Relay(manager, listener);
        client.locationRelays.put(listener, relay);
        Location lastKnown = null;
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // Every non-passive provider, GPS included, is used whatever the request's priority.
            // The real fused provider chooses its sources by priority.
            manager.requestLocationUpdates(provider, 0L, 0f, relay, Looper.getMainLooper());
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        if (lastKnown != null) {
            final Location first = lastKnown;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    relay.onLocationChanged(first);
                }
            });
        }
        return new PendingResult<Status>(new Status(SUCCESS));
    }

    /** Unregisters the listener (also when the client has meanwhile disconnected). */
    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
        return new PendingResult<Status>(new Status(SUCCESS));
    }

    private static void remove(GoogleApiClient client, LocationListener listener) {
        Relay relay = client.locationRelays.remove(listener);
        if (relay != null) {
            relay.stop();
        }
    }

    static void removeAll(GoogleApiClient client) {
        for (LocationListener listener : new ArrayList<LocationListener>(client.locationRelays.keySet())) {
            remove(client, listener);
        }
    }

    /** The platform listener that passes fixes on to one app listener until stopped. */
    static final class Relay implements android.location.LocationListener {
        private final LocationManager manager;
        private final LocationListener target;
        private boolean active = true;

        Relay(LocationManager manager, LocationListener target) {
            this.manager = manager;
            this.target = target;
        }

        void stop() {
            active = false;
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                target.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
