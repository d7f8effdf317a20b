package com.galrifen.reactivelocation

import android.app.Activity

/**
 * Connection Exception, which is thrown when [GoogleApiClient.ConnectionCallbacks.onConnectionSuspended]
 * called on google client.
 */
class GoogleApiConnectionSuspendedException : LocationConnectionException() {

    /**
     * A suspension carries no resolution, so no activity is ever started.
     */
    override fun hasSolution(): Boolean = false

    override fun startActivityForSolution(activity: Activity, requestCode: Int) {
    }
}
