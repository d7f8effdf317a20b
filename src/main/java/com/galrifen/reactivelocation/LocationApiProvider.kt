/*
 * Abstracts where locations come from, so LocationManager can stream from any implementation, such
 * as the fused provider.
 */
package com.galrifen.reactivelocation

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationRequest

import rx.Observable

/**
 * A source of location fixes that [LocationManager] streams from.
 */
interface LocationApiProvider {
    fun requestLocationUpdates(context: Context, locationRequest: LocationRequest): Observable<Location>
}
