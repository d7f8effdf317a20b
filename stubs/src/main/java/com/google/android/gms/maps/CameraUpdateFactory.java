// Stand-in for Google Maps (Play services): Maps 17+ needs AndroidX and the Play services app, neither
// of which this app on the Robolectric host has.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Centres the camera on the bounds' centre. The zoom stays as it is: this stand-in draws no
     * tiles, so there is no screen area to fit the bounds (and the padding) into.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), null);
    }
}
