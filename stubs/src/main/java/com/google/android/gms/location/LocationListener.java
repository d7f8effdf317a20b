// Stand-in for Google Play services' location LocationListener: the real fused location client needs
// the Play services app, which the Robolectric host lacks.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
