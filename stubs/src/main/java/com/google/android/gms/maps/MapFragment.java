// Stand-in for Google Maps' MapFragment (Play services, platform android.app.Fragment): the real one
// needs the Play services app, which the Robolectric host lacks. The fragment's view is a FrameLayout
// holding the map's tappable views (see GoogleMap); getMapAsync callbacks are posted on the main
// looper once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final MapHost host = new MapHost();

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
