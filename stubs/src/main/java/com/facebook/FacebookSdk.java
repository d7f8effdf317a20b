// Stand-in for the Facebook SDK (sign-in service): the real SDK needs the Facebook app/servers and a
// registered app id, which the Robolectric host lacks. Initialising it needs nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // This only checks the context. The real SDK also reads the app id from the manifest.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }
}
