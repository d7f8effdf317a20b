// Stand-in for GoogleDirectionLibrary's transport-mode constants (the library and the Directions
// server it calls are not available to the Robolectric host).
package com.akexorcist.googledirection.constant;

public final class TransportMode {
    public static final String DRIVING = "driving";

    private TransportMode() {
    }
}
