// Stand-in for the Facebook SDK's app-events logger: the real one reports to Facebook's servers,
// which the Robolectric host can't reach. Activation is only recorded in the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        // This only logs. The real logger reports the activation to Facebook.
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
