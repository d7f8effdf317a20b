// Stand-in for GoogleDirectionLibrary's Coordination model (the library and the Directions server
// it calls are not available to the Robolectric host).
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

public class Coordination {
    private final LatLng coordination;

    public Coordination(LatLng coordination) {
        this.coordination = coordination;
    }

    public LatLng getCoordination() {
        return coordination;
    }
}
