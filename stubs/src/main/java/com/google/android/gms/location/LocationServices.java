// Stand-in for Google Play services' LocationServices: the real fused location client needs the Play
// services app, which the Robolectric host lacks. FusedLocationApi relays Android's own
// LocationManager (see com.google.android.gms.common.api.FusedLocationService).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.FusedLocationService;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationService();

    private LocationServices() {
    }
}
