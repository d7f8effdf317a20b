// Stand-in for GoogleDirectionLibrary's request callback (the library and the Directions server it
// calls are not available to the Robolectric host).
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
    void onDirectionSuccess(Direction direction, String rawBody);

    void onDirectionFailure(Throwable t);
}
