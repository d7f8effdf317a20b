// Stand-in for Google Maps' SupportMapFragment (Play services): Maps 17+ needs AndroidX, which the
// app's support-library Fragments don't fit, and the Play services app, which the Robolectric host
// lacks. The fragment's view is a FrameLayout holding the map's tappable views (see GoogleMap);
// getMapAsync callbacks are posted on the main looper once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHost host = new MapHost();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host.destroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}
