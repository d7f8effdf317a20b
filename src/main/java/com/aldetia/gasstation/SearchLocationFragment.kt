/*
 * Shows a map that centers on the device's first location fix, plots places fetched from the
 * backend as pins by type, and draws a driving route to a place picked in the autocomplete box.
 * The map (from getMapAsync), the place list (from GetLocationAllService) and the location (from
 * the reactive stream) arrive on their own, in any order. Each handler checks mMap, locationCurr
 * and pPlace, so whichever input arrives last does the drawing. Tapping a pin's info window opens
 * the place's details, and the button hands the trip to an external maps app.
 */
package com.aldetia.gasstation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.akexorcist.googledirection.util.DirectionConverter
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.galrifen.reactivelocation.FusedLocationApiProvider
import com.galrifen.reactivelocation.LocationConnectionException
import com.galrifen.reactivelocation.LocationManager

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import rx.Subscription

import java.io.IOException

/**
 * A simple [Fragment] subclass.
 */
class SearchLocationFragment : Fragment(), OnMapReadyCallback {

    /**
     * Base address for the backend; getDataLocationAll appends the endpoint path to it.
     */
    private val host: String = "http://api.example"
    /**
     * Request code passed when a resolvable location connection error starts its resolution
     * activity.
     */
    private val REQUEST_CODE_LOCATION_EXCEPTION = 1
    private val REQUEST_CODE_SETTINGS = 2
    /**
     * Created on first use, when startListeningToLocation builds its LocationManager.
     */
    private val fusedLocationApi by lazy { FusedLocationApiProvider() }
    /**
     * Holds the location stream so stopListeningToLocation can end it after the first fix or when
     * the view is destroyed.
     */
    private var subscription: Subscription? = null
    /**
     * Stays null until the first fix; routeDirection and actionTapBtnGoSearch do nothing while it
     * is null.
     */
    private var locationCurr: Location? = null
    /**
     * Null until onMapReady runs, which can be after the location fix or the place list has
     * already arrived.
     */
    var mMap: GoogleMap? = null
    /**
     * Starts as an empty array, so onMapReady draws no pins until the fetch has filled it; marker
     * tags index into it.
     */
    var dataLocation = JSONArray()
    /**
     * The single marker for the searched place; it is replaced on each new selection and carries
     * no tag.
     */
    var mMarker: Marker? = null
    /**
     * The last place chosen in the autocomplete box; the route and the button both need it.
     */
    var pPlace: Place? = null
    /**
     * The route drawn last, kept so the next route can remove it first.
     */
    var pPolyline: Polyline? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_search_location, container, false)

        // The map fragment is added into the layout's frame, and onMapReady is called on this
        // fragment once the map is ready.
        val fragment = SupportMapFragment.newInstance()
        val transaction = fragmentManager!!.beginTransaction()
        transaction.add(R.id.frameMapSearchLayout, fragment)
        transaction.commit()

        fragment.getMapAsync(this)

        // Location and place data are requested before the map exists, so their handlers must cope
        // with a null mMap.
        startListeningToLocation()
        getDataLocationAll()

        // The search box is found in the activity's own fragment manager, not in this fragment's
        // view.
        val autocompleteFragment = activity!!.fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as PlaceAutocompleteFragment
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                Log.d("place", "Place: " + place.toString())
                pPlace = place
                // Removes the previous search marker so only one searched place is shown at a
                // time.
                if (mMarker != null) {
                    if (mMap != null){
                        mMarker!!.remove()
                    }
                }
                // Needs the map to be ready, since mMap is dereferenced here.
                mMarker = mMap!!.addMarker(MarkerOptions().position(pPlace!!.latLng).title(pPlace!!.name.toString()))
                // Draws the route now if a location fix has already arrived; otherwise the
                // location handler draws it later.
                routeDirection()
            }
            override fun onError(status: Status) {
                Toast.makeText(context!!, "An error occurred: $status", Toast.LENGTH_SHORT).show()
            }
        })

        val btnGoSearch = view.findViewById<Button>(R.id.btnGoSearch)
        // A tap before any place has been picked does nothing.
        btnGoSearch.setOnClickListener {
            if (pPlace != null) {
                actionTapBtnGoSearch()
            }
        }

        return  view
    }

    // The search box was inflated into the activity's own fragment manager: it leaves with this view,
    // so that the next visit can inflate it again under the same id.
    override fun onDestroyView() {
        super.onDestroyView()
        activity!!.fragmentManager.run { beginTransaction().remove(findFragmentById(R.id.place_autocomplete_fragment)).commitAllowingStateLoss() }
        // Ends the location stream if the first fix never came, so its callback does not run for a
        // view that is gone.
        stopListeningToLocation()
    }

    private fun getDataLocationAll(){
        val strUrl = "$host/place/getall"
        GetLocationAllService(strUrl).execute()
    }

    /**
     * Fetches the place list off the main thread and hands the result to onPostExecute as a
     * Message: what is 1 with the body text in obj, or 0 with an error text in obj.
     */
    private inner class GetLocationAllService(private val strUrl: String) : AsyncTask<Void, Void, Message>() {
        override fun doInBackground(vararg voids: Void): Message {

            val okHttpClient = OkHttpClient()
            val builder = Request.Builder()
            val request = builder.url(strUrl).build()
            val message = Message()

            var response: Response? = null

            try {
                // The blocking call runs on the background thread; only IOException is caught, and
                // it becomes a what-0 message.
                response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    message.what = 1
                    message.obj = response.body()!!.string()
                } else {
                    message.what = 0
                    message.obj = "Not Success\ncode : " + response.code()
                    // The body is only read on success; a failed response is closed here without
                    // reading it.
                    response.close()
                }

            } catch (e: IOException) {
                e.printStackTrace()
                message.what = 0
                message.obj = "Error\n TimeoutException " + e.message
            }


            return message
        }

        override fun onPostExecute(result: Message) {
            super.onPostExecute(result)
            if (result.what == 1){
                val jsonData:String = result.obj as String
                // The body string goes to backendReply, and its success flag picks between loading
                // the data and showing the error text.
                val jObject = backendReply(jsonData)
                val success:Boolean = jObject.getBoolean("success")
                if (success){
                    dataLocation = jObject.getJSONArray("data")
                    // If the map is not ready yet, onMapReady draws the pins later from
                    // dataLocation.
                    if (mMap != null){
                        actionAddMarkerMap()
                    }
                }else{
                    var messageAll:String = ""
                    // A data value that prints as two characters, such as an empty "[]" or "{}",
                    // means there are no field errors, so the desc text is shown instead.
                    if (jObject.get("data").toString().length == 2){
                        messageAll = jObject.getString("desc")

                    }else{
                        // Otherwise data maps each field to an array of messages; for example
                        // {"name":["required"]} gives the text "required\n".
                        val dataErr = jObject.getJSONObject("data")

                        for (key in dataErr.keys() ){
                            val value = dataErr.getJSONArray(key)
                            for (i in 0..(value.length()-1) ){
                                messageAll += value.getString(i) + "\n"
                            }

                        }

                    }
                    // The context is null once the fragment is detached, and then no toast is
                    // shown.
                    context?.let { Toast.makeText(it, messageAll, Toast.LENGTH_LONG).show() }
                }
            } else {
                context?.let { Toast.makeText(it, result.obj.toString(), Toast.LENGTH_LONG).show() }
            }
            // Returns the Message to the shared pool once its contents have been used.
            result.recycle()
        }
    }

    private fun startListeningToLocation() {
        val locationManager = LocationManager(fusedLocationApi)
        // Asks for high-accuracy fixes every 1000 ms, but only the first one is used.
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000)
        subscription = locationManager.streamForRequest(context!!, locationRequest)
                .subscribe({ location: Location? ->
                    locationCurr = location
                    if( mMap != null){

                        // On the first fix, the camera moves to the device at zoom 14 and the
                        // route is drawn if a place is already picked.
                        val latLngCurr = LatLng(locationCurr!!.latitude, locationCurr!!.longitude)
                        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCurr, 14f))
                        routeDirection()

                    }
                    // Unsubscribes after the first emission, so locationCurr is never updated
                    // after that.
                    stopListeningToLocation()
                }, { throwable: Throwable? ->
                    if (throwable is LocationConnectionException && throwable.hasSolution()) {
                        throwable.startActivityForSolution(activity!!, REQUEST_CODE_LOCATION_EXCEPTION)
                    }
                }, {
                })
    }

    private fun stopListeningToLocation() {
        if (subscription != null) {
            subscription!!.unsubscribe()
        }
    }

    override fun onMapReady(map: GoogleMap) {
        mMap = map
        // Without either location permission, none of the setup below runs: no pins, no marker
        // listeners and no camera move.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return
        }
        mMap!!.isMyLocationEnabled = true
        mMap!!.uiSettings.isZoomControlsEnabled = true
        // Draws the pins if the place list arrived before the map did.
        if (dataLocation.length() != 0){
            actionAddMarkerMap()
        }

        mMap!!.setOnMarkerClickListener (object : GoogleMap.OnMarkerClickListener{
            override fun onMarkerClick(marker: Marker): Boolean {
                Log.d("Map", marker.isInfoWindowShown.toString())
                marker.showInfoWindow()
                // Returning true consumes the tap, so the map's default handling is skipped and
                // the info window is shown by hand.
                return true
            }
        })
        mMap!!.setOnInfoWindowClickListener (object : GoogleMap.OnInfoWindowClickListener{
            override fun onInfoWindowClick(marker: Marker) {
                Log.d("marker info", marker.isInfoWindowShown.toString())
                // A place's marker carries the place's index into dataLocation; the searched place's has none
                val mid = marker.tag as? Int ?: return
                actionTapMarker(dataLocation.get(mid) as JSONObject)
            }

        })

        // Centers on the device if the fix arrived before the map did.
        if (locationCurr != null) {
            val latLngCurr = LatLng(locationCurr!!.latitude, locationCurr!!.longitude)
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCurr, 14f))
        }

    }

    /**
     * Adds one pin per place, with the icon chosen by its type string; an unknown type gets no
     * pin.
     */
    private fun actionAddMarkerMap() {

        for (i in 0..(dataLocation.length() - 1)) {

            val dataPlace = dataLocation.get(i) as JSONObject
            // Latitude and longitude come as strings and are parsed, so a non-numeric value throws
            // here.
            val latitude: Double = dataPlace.getString("latitude").toDouble()
            val longitude: Double = dataPlace.getString("longitude").toDouble()
            val latLng = LatLng(latitude, longitude)
            val name = dataPlace.getString("name")

            val marker = when(dataPlace.getString("type")){
                "atm" ->{
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_atm))
                                    .title(name)
                    )
                }
                "gas" ->{
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_gas))
                                    .title(name)
                    )
                }
                "wash" ->{
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_wash))
                                    .title(name)
                    )
                }
                "lng/cng" ->{
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_lng))
                                    .title(name)
                    )
                }
                "service" ->{
                    mMap!!.addMarker(
                            MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_service))
                                    .title(name)
                    )
                }
                else -> null
            }
            // The tag is the place's index in dataLocation, which onInfoWindowClick uses to find
            // the place.
            marker?.tag = i
        }
    }

    /**
     * Runs only when both a picked place and a location fix exist, so the place handler and the
     * location handler can both call it.
     */
    private fun routeDirection(){
        if (pPlace != null && locationCurr != null) {
            if (pPolyline != null) {
                pPolyline!!.remove()
            }

            val directionApi =(GoogleDirection
                    .withServerKey(resources.getString(R.string.google_direction_api_key))
                    .from(LatLng(locationCurr!!.latitude, locationCurr!!.longitude))
                    .to(pPlace!!.latLng)
                    .transportMode("driving")
                    .language("th")
                    .unit("metric"))

            // The request runs asynchronously; the callback draws the route and fits the camera to
            // it, and a failure is ignored.
            directionApi.execute(object : DirectionCallback {
                override fun onDirectionSuccess(it: Direction, rawBody: String) {
                    if (it.isOK) {

                        val route: Route = it.routeList[0]
                        val leg: Leg = route.legList[0]
                        val directionPositionList: ArrayList<LatLng> = leg.directionPoint

                        val polylineOptions: PolylineOptions = DirectionConverter.createPolyline(context!!, directionPositionList, 5, Color.RED )
                        pPolyline = mMap!!.addPolyline(polylineOptions)

                        setCameraWithCoordinationBounds(route)
                    }
                }

                override fun onDirectionFailure(t: Throwable) {
                }
            })

        }
    }

    /**
     * Moves the camera so that the route's bounding box fits on screen with 100 pixels of padding.
     */
    private fun setCameraWithCoordinationBounds(route: Route) {
        val southwest: LatLng = route.bound.southwestCoordination.coordination
        val northeast: LatLng = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds(southwest, northeast)

        mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds,100))
    }


    /**
     * Sends the place's JSON object, serialized with Gson, to DetailPlaceActivity as the "place"
     * extra.
     */
    private fun actionTapMarker(location: JSONObject){
        val detailIntent: Intent = Intent(activity as Context, DetailPlaceActivity::class.java)
        detailIntent.putExtra("place", Gson().toJson(location))
        startActivity(detailIntent)
    }

    /**
     * Opens a maps URL from the current fix to the picked place, for example
     * saddr=13.7,100.5&daddr=13.8,100.6; nothing happens before the first fix.
     */
    private fun actionTapBtnGoSearch() {
        if(locationCurr != null) {
            val latStart = locationCurr!!.latitude.toString()
            val longStart = locationCurr!!.longitude.toString()

            val latEnd = pPlace!!.latLng.latitude.toString()
            val longEnd = pPlace!!.latLng.longitude.toString()

            val mapIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=$latStart,$longStart&daddr=$latEnd,$longEnd")
            )
            startActivity(mapIntent)
        }

    }

}
