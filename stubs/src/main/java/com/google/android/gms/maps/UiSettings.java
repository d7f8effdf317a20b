// Stand-in for Google Maps (Play services): Maps 17+ needs AndroidX and the Play services app, neither
// of which this app on the Robolectric host has.
// The map's UI switches; this stand-in shows no controls and just keeps the settings.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
