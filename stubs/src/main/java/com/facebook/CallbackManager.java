// Stand-in for the Facebook SDK's CallbackManager: routes activity results from the stand-in
// sign-in activity (FacebookActivity) to the registered callbacks. The real SDK can't run on the
// Robolectric host.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    /** Returns true if the request code belonged to a registered callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
