// Stand-in for Google Maps (Play services) model class: Maps 17+ needs AndroidX and the Play services
// app, neither of which this app on the Robolectric host has.
// A line drawn on a GoogleMap; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final Runnable remover;

    /** remover takes this polyline off its map. */
    public Polyline(PolylineOptions options, Runnable remover) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
        this.remover = remover;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        remover.run();
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points + ", width=" + width + ", color=#" + Integer.toHexString(color) + "}";
    }
}
