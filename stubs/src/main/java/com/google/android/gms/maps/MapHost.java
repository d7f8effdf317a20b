// Stand-in for Google Maps (Play services): Maps 17+ needs AndroidX and the Play services app, neither
// of which this app on the Robolectric host has. The part shared by SupportMapFragment and
// MapFragment: one GoogleMap per fragment, shown in a FrameLayout made for each fragment view, and
// the getMapAsync callbacks, posted on the main looper once a fragment view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHost {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private FrameLayout view;

    View createView(Context context) {
        view = new FrameLayout(context);
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.attachTo(view);
        }
        for (OnMapReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
        return view;
    }

    void destroyView() {
        view = null;
    }

    /**
     * Any thread may call this, and the callback still runs on the main looper; the Maps
     * fragments' getMapAsync throws unless called on the main thread.
     */
    void getMapAsync(OnMapReadyCallback callback) {
        if (view != null) {
            post(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
