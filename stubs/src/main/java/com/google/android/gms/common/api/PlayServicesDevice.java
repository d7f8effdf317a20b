// Test hooks for the Google Play services stand-in (the real Play services app is missing from the
// Robolectric host, so its state lives here, like a Robolectric shadow's). Location fixes do not go
// through here: GoogleApiClient / LocationServices.FusedLocationApi read Android's own
// LocationManager, so tests set positions with Robolectric's ShadowLocationManager.
//
// The state is static and outlives a test; call PlayServicesDevice.reset() in @Before or @After.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlayServicesDevice {
    private static ConnectionResult nextConnectFailure;
    private static final Set<GoogleApiClient> connectedClients =
            Collections.newSetFromMap(new WeakHashMap<GoogleApiClient, Boolean>());

    private PlayServicesDevice() {
    }

    /**
     * The next GoogleApiClient.connect() fails: its OnConnectionFailedListeners get this result
     * (on the main looper) instead of onConnected. Only that one connect fails.
     */
    public static synchronized void failNextConnect(ConnectionResult result) {
        nextConnectFailure = result;
    }

    /**
     * Every connected client loses its connection now: it stops being connected, its location
     * updates are removed, and its ConnectionCallbacks get onConnectionSuspended(cause) (called
     * directly, not posted). A client stays disconnected until connect() is called again.
     */
    public static void suspendConnectedClients(int cause) {
        ArrayList<GoogleApiClient> clients;
        synchronized (PlayServicesDevice.class) {
            clients = new ArrayList<GoogleApiClient>(connectedClients);
            connectedClients.clear();
        }
        for (GoogleApiClient client : clients) {
            client.suspend(cause);
        }
    }

    /** Forgets a pending connect failure and the connected clients (without calling them). */
    public static synchronized void reset() {
        nextConnectFailure = null;
        connectedClients.clear();
    }

    static synchronized ConnectionResult takeNextConnectFailure() {
        ConnectionResult result = nextConnectFailure;
        nextConnectFailure = null;
        return result;
    }

    static synchronized void clientConnected(GoogleApiClient client) {
        connectedClients.add(client);
    }

    static synchronized void clientDisconnected(GoogleApiClient client) {
        connectedClients.remove(client);
    }
}
