// Stand-in for Google Maps (Play services): Maps 17+ needs AndroidX and the Play services app, neither
// of which this app on the Robolectric host has.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
