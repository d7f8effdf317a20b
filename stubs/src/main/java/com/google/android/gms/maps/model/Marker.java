// Stand-in for Google Maps (Play services) model class: Maps 17+ needs AndroidX and the Play services
// app, neither of which this app on the Robolectric host has.
// A marker on a GoogleMap. The map (its Host) owns the marker's views; the marker asks it to show,
// hide or remove them.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker; implemented by GoogleMap. */
    public interface Host {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final Host host;
    private Object tag;

    public Marker(String id, MarkerOptions options, Host host) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.host = host;
    }

    /** "m0", "m1", ... in the order markers were added to their map. */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Whatever the app keeps with the marker; null until set. */
    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        host.removeMarker(this);
    }

    /** Shows this marker's info window (hiding any other); a marker without title or snippet has none. */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
