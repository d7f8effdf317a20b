package com.galrifen.reactivelocation

import android.app.Activity

import com.google.android.gms.common.ConnectionResult

/**
 * Connection Exception, which is thrown on problems while trying to connect Google Api Client
 * @param connectionResult the failed [ConnectionResult]
 */
class GoogleApiConnectException constructor(private val connectionResult: ConnectionResult? = null) : LocationConnectionException() {

    /**
     * False when no result was given or it carries no resolution.
     */
    override fun hasSolution(): Boolean = connectionResult?.hasResolution() ?: false

    override fun startActivityForSolution(activity: Activity, requestCode: Int) {
        // Does nothing when no connection result was given.
        connectionResult?.startResolutionForResult(activity, requestCode)
    }
}
