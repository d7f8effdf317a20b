// Stand-in for Google Maps (Play services) model class: Maps 17+ needs AndroidX and the Play services
// app, neither of which this app on the Robolectric host has.
// Where the map looks: its centre (target) and zoom level.
package com.google.android.gms.maps.model;

/**
 * Equality here is identity, as equals isn't overridden; the Maps class compares target, zoom,
 * tilt and bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
