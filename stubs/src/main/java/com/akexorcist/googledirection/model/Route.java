// Stand-in for GoogleDirectionLibrary's Route model (the library and the Directions server it calls
// are not available to the Robolectric host).
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {
    private final Bound bound;
    private final List<Leg> legList;

    public Route(Bound bound, List<Leg> legList) {
        this.bound = bound;
        this.legList = legList;
    }

    public Bound getBound() {
        return bound;
    }

    public List<Leg> getLegList() {
        return legList;
    }
}
