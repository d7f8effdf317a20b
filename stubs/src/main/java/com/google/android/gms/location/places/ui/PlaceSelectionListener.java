// Stand-in for Google Play services' PlaceSelectionListener: the real places service is not served to
// this app (see PlaceAutocompleteFragment).
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
