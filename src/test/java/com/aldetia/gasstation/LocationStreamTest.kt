/*
 * Checks the location stream built on the fused provider: fixes simulated on Robolectric's
 * location manager reach the subscriber until it unsubscribes, and a failed or suspended Play
 * services connection ends the stream with an error instead. Each test subscribes first, then
 * drives the fake device through PlayServicesDevice and simulated fixes. The fixes and errors
 * lists collect whatever the subscriptions deliver, and the device state is reset after every
 * test.
 */
package com.aldetia.gasstation

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import com.galrifen.reactivelocation.FusedLocationApiProvider
import com.galrifen.reactivelocation.GoogleApiConnectException
import com.galrifen.reactivelocation.GoogleApiConnectionSuspendedException
import com.galrifen.reactivelocation.LocationManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.PlayServicesDevice
import com.google.android.gms.location.LocationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationStreamTest {
    private val context = RuntimeEnvironment.getApplication()
    private val request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    private val fixes = mutableListOf<Location>()
    private val errors = mutableListOf<Throwable>()

    /**
     * Without the reset, a failure or suspension set up by one test could carry into the next.
     */
    @After
    fun resetDevice() = PlayServicesDevice.reset()

    /**
     * Idling the main looper right after subscribing lets anything the subscription posted there
     * run before the test goes on.
     */
    private fun subscribe() = LocationManager(FusedLocationApiProvider()).streamForRequest(context, request)
            .subscribe({ fixes.add(it) }, { errors.add(it) }).also { ShadowLooper.idleMainLooper() }

    private fun deviceAt(latitude: Double) {
        // Only the latitude varies between fixes; the time is set to now, so the fix is current.
        val fix = Location("gps").apply { this.latitude = latitude; longitude = 100.5; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun emitsEachFixUntilUnsubscribed() {
        val subscription = subscribe()
        deviceAt(13.7)
        assertEquals(listOf(13.7), fixes.map { it.latitude })

        subscription.unsubscribe()
        ShadowLooper.idleMainLooper()
        // After unsubscribing, the 13.8 fix must not arrive, so the list keeps only the 13.7 one.
        deviceAt(13.8)
        assertEquals(1, fixes.size)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun failedConnectionEndsWithExceptionWhoseSolutionFollowsTheResult() {
        val resolution = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Each failNextConnect is set just before the subscribe it is meant for; the first result
        // carries a resolution PendingIntent and the second none, and hasSolution follows that.
        PlayServicesDevice.failNextConnect(ConnectionResult(2, resolution))
        subscribe()
        PlayServicesDevice.failNextConnect(ConnectionResult(2))
        subscribe()
        // A fix after both failures checks that neither ended stream still delivers a location.
        deviceAt(13.7)

        assertTrue(fixes.isEmpty())
        assertEquals(2, errors.size)
        assertTrue((errors[0] as GoogleApiConnectException).hasSolution())
        assertFalse((errors[1] as GoogleApiConnectException).hasSolution())
    }

    @Test
    fun suspensionEndsWithItsException() {
        subscribe()
        PlayServicesDevice.suspendConnectedClients(1)
        // A fix after the suspension must not reach the stream the suspension ended.
        deviceAt(13.7)

        assertTrue(fixes.isEmpty())
        assertTrue(errors.single() is GoogleApiConnectionSuspendedException)
        assertFalse((errors.single() as GoogleApiConnectionSuspendedException).hasSolution())
    }
}
