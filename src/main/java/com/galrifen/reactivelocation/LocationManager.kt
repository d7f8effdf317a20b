/*
 * Passes each location request straight to its provider. The returned Observable does its work per
 * subscriber, as the fused provider's does.
 */
package com.galrifen.reactivelocation

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationRequest

import rx.Observable

/**
 * Entry point for location streams: each subscriber gets the fixes of [provider] for its request.
 */
class LocationManager(private val provider: LocationApiProvider) {

    fun streamForRequest(context: Context, locationRequest: LocationRequest): Observable<Location> =
        provider.requestLocationUpdates(context, locationRequest)
}
