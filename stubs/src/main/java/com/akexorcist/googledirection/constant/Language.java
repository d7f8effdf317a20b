// Stand-in for GoogleDirectionLibrary's language constants (the library and the Directions server
// it calls are not available to the Robolectric host).
package com.akexorcist.googledirection.constant;

public final class Language {
    public static final String THAI = "th";

    private Language() {
    }
}
