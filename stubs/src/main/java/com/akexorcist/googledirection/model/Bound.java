// Stand-in for GoogleDirectionLibrary's Bound model (the library and the Directions server it calls
// are not available to the Robolectric host).
package com.akexorcist.googledirection.model;

public class Bound {
    private final Coordination northeast;
    private final Coordination southwest;

    public Bound(Coordination northeast, Coordination southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public Coordination getNortheastCoordination() {
        return northeast;
    }

    public Coordination getSouthwestCoordination() {
        return southwest;
    }
}
