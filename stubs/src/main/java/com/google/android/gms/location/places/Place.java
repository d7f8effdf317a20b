// Stand-in for Google Play services' Place (places API): the real places service is not served to
// this app. A place here is a position and a name.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getName();
}
