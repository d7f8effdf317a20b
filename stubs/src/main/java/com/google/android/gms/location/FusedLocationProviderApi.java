// Stand-in for Google Play services' FusedLocationProviderApi: the real one needs the Play services
// app, which the Robolectric host lacks. Implemented by
// com.google.android.gms.common.api.FusedLocationService on top of Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Declares only the two update calls; Play services' interface also has getLastLocation and other
 * methods.
 */
public interface FusedLocationProviderApi {
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
