// Stand-in for Google Play services' ConnectionResult: the real Play services client needs the Play
// services app, which the Robolectric host lacks. It carries an error code and, optionally, a
// PendingIntent that lets the user fix the problem (started for result on an activity).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(statusCode, null);
    }

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Starts the resolution's intent sender on the activity for result (requestCode comes back in
     * the activity's onActivityResult). Does nothing when there is no resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }
}
