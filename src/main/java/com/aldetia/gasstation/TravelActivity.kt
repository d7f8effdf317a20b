/*
 * Shows a map with a driving route between two fixed points, plus a place search box whose
 * selections are logged. onCreate wires up the autocomplete fragment and asks the map fragment for
 * the map asynchronously. onMapReady stores it in mMap, which the direction callback and
 * setCameraWithCoordinationBounds use later, so neither can run before the map exists. If a
 * location permission is held, it enables the my-location layer, requests directions and centres
 * the camera on the origin. When the route arrives, it is drawn, the camera is fitted to its
 * bounds and both endpoints are pinned.
 */
package com.aldetia.gasstation

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.constant.Language
import com.akexorcist.googledirection.constant.TransportMode
import com.akexorcist.googledirection.constant.Unit
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Route
import com.akexorcist.googledirection.util.DirectionConverter
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

class TravelActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMap: GoogleMap
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)

        // The layout must hold a PlaceAutocompleteFragment under this id in the framework fragment
        // manager, because a missing or different fragment makes this cast throw.
        val autocompleteFragment = fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as PlaceAutocompleteFragment

        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                Log.d("place", "Place: " + place.toString())
            }

            override fun onError(status: Status) {
                Toast.makeText(this@TravelActivity, "An error occurred: " + status, Toast.LENGTH_SHORT).show()
            }
        })

        val mapFragment = fragmentManager.findFragmentById(R.id.mapTravelFragment) as MapFragment
        // The map is delivered later through this activity's onMapReady.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        mMap = map
        // User has previously accepted this permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Fine or coarse location permission is enough; without either, the map gets no
            // location layer, route or camera move.
            mMap.setMyLocationEnabled(true)

            val mapUiSetting = mMap.uiSettings
            mapUiSetting.isZoomControlsEnabled = true

            //----------get direction
            val serverKey = resources.getString(R.string.google_direction_api_key)

            // These fixed endpoints are used both for the direction request and for the two
            // markers.
            val origin = LatLng(37.7849569, -122.4068855)
            val destination = LatLng(37.7814432, -122.4460177)

            // The request runs asynchronously, so the moveCamera below takes effect first and a
            // successful response then replaces that view.
            GoogleDirection.withServerKey(serverKey)
                    .from(origin)
                    .to(destination)
                    .transportMode(TransportMode.DRIVING)
                    .language(Language.THAI)
                    .unit(Unit.METRIC)
                    .execute(object : DirectionCallback {
                        override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                            // Status and error message are logged for every response, whether or
                            // not it is OK.
                            val status = direction.getStatus()
                            Log.d("direction", status + " message: " + direction.errorMessage)
                            if (direction.isOK()) {
                                // Only the first route and its first leg are drawn, as a red
                                // polyline five units wide.
                                val route = direction.routeList.get(0)
                                val leg = route.legList.get(0)
                                val directionPositionList = leg.directionPoint

                                val polylineOptions = DirectionConverter.createPolyline(this@TravelActivity, directionPositionList, 5, Color.RED)

                                mMap.addPolyline(polylineOptions)

                                setCameraWithCoordinationBounds(route)

                                mMap.addMarker(MarkerOptions().position(origin)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_gas)))
                                mMap.addMarker(MarkerOptions().position(destination)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_gas)))
                            }
                        }

                        override fun onDirectionFailure(t: Throwable) {

                        }
                    })


            // This runs right away at zoom 12 and is replaced by the bounds animation once
            // directions succeed.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 12f))

        }
    }

    /**
     * Fits the camera so the route's southwest and northeast corners are both visible with 100
     * pixels of padding, for example around a route that runs diagonally across town.
     */
    private fun setCameraWithCoordinationBounds(route: Route) {
        val southwest = route.bound.southwestCoordination.coordination
        val northeast = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds(southwest, northeast)
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    }
}
