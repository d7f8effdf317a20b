// Stand-in for GoogleDirectionLibrary's DirectionConverter (the library is not available to the
// Robolectric host): turns a leg's points into polyline options, the width given in dp.
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public final class DirectionConverter {
    private DirectionConverter() {
    }

    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> locationList, int width, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        PolylineOptions options = new PolylineOptions().width(width * density).color(color);
        options.add(locationList.toArray(new LatLng[0]));
        return options;
    }
}
