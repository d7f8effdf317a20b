// Stand-in for GoogleDirectionLibrary's unit constants (the library and the Directions server it
// calls are not available to the Robolectric host).
package com.akexorcist.googledirection.constant;

public final class Unit {
    public static final String METRIC = "metric";

    private Unit() {
    }
}
