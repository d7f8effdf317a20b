// Stand-in for Google Play services' GoogleApiClient: the real client binds to the Play services app,
// which the Robolectric host lacks. This one "connects" to the device itself: connect() reports
// onConnected on the main looper, unless a test has set up a failure through PlayServicesDevice.
// Location updates go through Android's own LocationManager (see FusedLocationService).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when addApi was never called, where Play services' own builder throws
         * IllegalArgumentException for a client with no API added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, callbacks, failedListeners);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;
    /** Location listeners registered through this client, with their relays on the LocationManager. */
    final Map<LocationListener, FusedLocationService.Relay> locationRelays =
            new LinkedHashMap<LocationListener, FusedLocationService.Relay>();

    GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apis = new ArrayList<Api>(apis);
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /**
     * Starts connecting. The outcome arrives on the main looper: onConnected(null), or
     * onConnectionFailed with the result a test gave PlayServicesDevice.failNextConnect.
     * Does nothing while connecting or connected.
     */
    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        final ConnectionResult failure = PlayServicesDevice.takeNextConnectFailure();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return; // disconnected meanwhile
                }
                if (failure != null) {
                    state = DISCONNECTED;
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        listener.onConnectionFailed(failure);
                    }
                } else {
                    state = CONNECTED;
                    PlayServicesDevice.clientConnected(GoogleApiClient.this);
                    for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    /** Disconnects at once; the client's location updates stop. No callback is called. */
    public void disconnect() {
        state = DISCONNECTED;
        FusedLocationService.removeAll(this);
        PlayServicesDevice.clientDisconnected(this);
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    /** Called by PlayServicesDevice: the connection drops (updates stop) and the callbacks hear why. */
    void suspend(int cause) {
        if (state != CONNECTED) {
            return;
        }
        state = DISCONNECTED;
        FusedLocationService.removeAll(this);
        for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
            callback.onConnectionSuspended(cause);
        }
    }

    @Override
    public String toString() {
        return "GoogleApiClient{apis=" + apis + ", connected=" + isConnected() + "}";
    }
}
