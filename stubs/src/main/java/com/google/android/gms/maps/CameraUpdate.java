// Stand-in for Google Maps (Play services): Maps 17+ needs AndroidX and the Play services app, neither
// of which this app on the Robolectric host has.
// A camera move: a new target, and a new zoom or (zoom == null) the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
