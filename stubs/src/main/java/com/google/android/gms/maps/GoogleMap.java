// Stand-in for Google Maps' GoogleMap (Play services): Maps 17+ needs AndroidX and the Play services
// app, neither of which this app on the Robolectric host has. This map draws no tiles; it keeps the
// camera, markers and polylines, and shows what a user can tap as views in the map fragment's
// FrameLayout:
//  - tapping the map view itself clicks the map at the camera's current target (closing any open
//    info window first);
//  - each marker is an ImageView child (image: its icon's drawable resource, content description:
//    its title); tapping it goes to the marker-click listener, and when there is none or it returns
//    false, the marker shows its info window;
//  - a shown info window is a TextView child (text: the marker's title, plus the snippet on a second
//    line if there is one); tapping it goes to the info-window-click listener.
// The camera starts at (0,0), zoom 0; moveCamera and animateCamera both move it at once.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private FrameLayout view;
    private final Map<Marker, ImageView> markerViews = new LinkedHashMap<Marker, ImageView>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private Marker infoWindowMarker;
    private TextView infoWindowView;
    private int nextMarkerId;
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void removeMarker(Marker marker) {
            GoogleMap.this.removeMarker(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(FrameLayout view) {
        attachTo(view);
    }

    /** Moves the map's child views into a new fragment view (after the fragment's view was rebuilt). */
    void attachTo(FrameLayout newView) {
        if (view != null) {
            view.setOnClickListener(null);
            view.removeAllViews();
        }
        view = newView;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInfoWindow();
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(target);
                }
            }
        });
        for (ImageView markerView : markerViews.values()) {
            detach(markerView);
            view.addView(markerView);
        }
        if (infoWindowView != null) {
            detach(infoWindowView);
            view.addView(infoWindowView);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("m" + nextMarkerId, options, markerHost);
        nextMarkerId++;
        ImageView markerView = new ImageView(view.getContext());
        // A marker with no icon gets an ImageView with no image, where the real map draws its
        // default marker.
        if (options.getIcon() != null) {
            markerView.setImageResource(options.getIcon().getResourceId());
        }
        markerView.setContentDescription(options.getTitle());
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
                // When the click is not consumed, this only opens the info window and the camera
                // target stays, unlike the real map, whose default also moves the camera to centre
                // the marker.
                if (!consumed && markerViews.containsKey(marker)) {
                    showInfoWindow(marker);
                }
            }
        });
        markerViews.put(marker, markerView);
        view.addView(markerView);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] added = new Polyline[1];
        added[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(added[0]);
            }
        });
        polylines.add(added[0]);
        return added[0];
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            // Any float is kept as given, with no clamping, where the real map limits zoom to its
            // minimum and maximum zoom levels.
            zoom = update.zoom;
        }
    }

    /** Same as moveCamera: there is no animation, the camera is there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Removes all markers (with their views and info window) and polylines. */
    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markerViews.keySet())) {
            removeMarker(marker);
        }
        polylines.clear();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag, with no permission check and no location layer; the real map
        // throws SecurityException when location permission is missing.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        // The real GoogleMap has no such list of its markers; since this returns a copy, a list
        // already returned does not change on a later addMarker or remove.
        return Collections.unmodifiableList(new ArrayList<Marker>(markerViews.keySet()));
    }

    /** The polylines on the map now, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    private void removeMarker(Marker marker) {
        if (infoWindowMarker == marker) {
            closeInfoWindow();
        }
        ImageView markerView = markerViews.remove(marker);
        if (markerView != null) {
            detach(markerView);
        }
    }

    private void showInfoWindow(final Marker marker) {
        if (!markerViews.containsKey(marker) || (marker.getTitle() == null && marker.getSnippet() == null)) {
            return;
        }
        closeInfoWindow();
        String text = marker.getTitle() != null ? marker.getTitle() : marker.getSnippet();
        if (marker.getTitle() != null && marker.getSnippet() != null) {
            text = text + "\n" + marker.getSnippet();
        }
        TextView window = new TextView(view.getContext());
        window.setText(text);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        infoWindowView = window;
        view.addView(window);
    }

    private void closeInfoWindow() {
        if (infoWindowView != null) {
            detach(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }
}
