// Stand-in for Google Play services' Api marker (com.google.android.gms.common.api.Api): the real
// Play services client only talks to the Play services app, which the Robolectric host lacks.
// Here an Api only names the service a GoogleApiClient is built for.
package com.google.android.gms.common.api;

/**
 * This holds only a name. The real Api is generic and holds a client builder and key.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
