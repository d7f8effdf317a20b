// Stand-in for GoogleDirectionLibrary's entry point: the real one asks Google's Directions server,
// which the Robolectric host can't reach. See request.DirectionRequest for what this one answers.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.request.DirectionRequest;

public final class GoogleDirection {
    private GoogleDirection() {
    }

    public static DirectionRequest withServerKey(String serverKey) {
        return new DirectionRequest(serverKey);
    }
}
