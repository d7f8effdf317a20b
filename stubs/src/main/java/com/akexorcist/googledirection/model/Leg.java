// Stand-in for GoogleDirectionLibrary's Leg model (the library and the Directions server it calls
// are not available to the Robolectric host).
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {
    private final Coordination startLocation;
    private final Coordination endLocation;
    private final ArrayList<LatLng> directionPoint;

    public Leg(Coordination startLocation, Coordination endLocation, ArrayList<LatLng> directionPoint) {
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.directionPoint = directionPoint;
    }

    public Coordination getStartLocation() {
        return startLocation;
    }

    public Coordination getEndLocation() {
        return endLocation;
    }

    /** The points the leg's path runs through, in order. */
    public ArrayList<LatLng> getDirectionPoint() {
        // Returns a fresh copy of the list given to the constructor; the library instead decodes
        // the points from the polylines of the leg's steps.
        return new ArrayList<LatLng>(directionPoint);
    }
}
