// Stand-in for GoogleDirectionLibrary's Direction model (the library and the Directions server it
// calls are not available to the Robolectric host).
package com.akexorcist.googledirection.model;

import java.util.List;

public class Direction {
    private final String status;
    private final String errorMessage;
    private final List<Route> routeList;

    public Direction(String status, String errorMessage, List<Route> routeList) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.routeList = routeList;
    }

    public String getStatus() {
        return status;
    }

    /** Null unless the server gave one. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isOK() {
        return "OK".equals(status);
    }

    public List<Route> getRouteList() {
        return routeList;
    }
}
