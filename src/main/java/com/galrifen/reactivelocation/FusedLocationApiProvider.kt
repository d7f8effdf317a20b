/*
 * Wraps the fused location provider in an Rx Observable. Each subscription builds and connects a
 * client, asks for updates once it is connected, and pushes every location to the subscriber. On
 * unsubscribe it removes the updates before disconnecting. A failed or suspended connection ends
 * the stream with an error.
 */
package com.galrifen.reactivelocation

import android.content.Context
import android.location.Location
import android.os.Bundle

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import rx.Observable
import rx.subscriptions.Subscriptions

/**
 * Streams the fused location provider's fixes. Each subscription connects its own [GoogleApiClient];
 * unsubscribing removes the updates and disconnects it.
 */
class FusedLocationApiProvider : LocationApiProvider {

    override fun requestLocationUpdates(context: Context, locationRequest: LocationRequest): Observable<Location> =
        Observable.create { subscriber ->
            val listener = LocationListener { location -> subscriber.onNext(location) }
            // Declared lateinit because the callbacks below capture client before the builder
            // assigns it. They only run after connect(), and by then client is set.
            lateinit var client: GoogleApiClient
            val callbacks = object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener)
                }

                override fun onConnectionSuspended(cause: Int) {
                    subscriber.onError(GoogleApiConnectionSuspendedException())
                }
            }
            client = GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(callbacks)
                    .addOnConnectionFailedListener { result -> subscriber.onError(GoogleApiConnectException(result)) }
                    .build()
            // Removing updates needs a connected client, so a client that is still connecting is
            // simply disconnected. Otherwise the disconnect waits for the removal's result.
            subscriber.add(Subscriptions.create {
                if (client.isConnected) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, listener)
                            .setResultCallback(SamResultCallback { client.disconnect() })
                } else {
                    client.disconnect()
                }
            })
            // Connecting comes last, so the teardown is already registered if the subscriber
            // unsubscribes before the connection completes.
            client.connect()
        }
}
