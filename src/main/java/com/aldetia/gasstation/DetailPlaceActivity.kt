/*
 * Shows the details of one place that arrives as JSON in the intent extra "place": it fills the
 * labels, loads the logo and cover images, puts a marker for the place on an embedded map and
 * colours the Go area by place type. A location stream is started in onCreate; its first fix is
 * stored in locationCurr, fills in the distance label when the place JSON has no distance, and
 * then ends the subscription. The Go button uses that stored fix as the start point for a
 * directions link. dataPlace must be assigned before getMapAsync and startListeningToLocation run,
 * because onMapReady and the location callback both read it.
 */
package com.aldetia.gasstation

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.galrifen.reactivelocation.FusedLocationApiProvider
import com.galrifen.reactivelocation.LocationConnectionException
import com.galrifen.reactivelocation.LocationManager

import kotlinx.android.synthetic.main.activity_detail_place.*

import org.json.JSONObject

import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1

import unnamed.WorkaroundMapFragment

class DetailPlaceActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned in onCreate only when the intent carries extras; onCreate, onMapReady, the location
     * callback and the Go button all read it afterwards.
     */
    lateinit var dataPlace: JSONObject
    /**
     * Null until the stream delivers its first fix; the Go button does nothing while it is null.
     */
    private var locationCurr: Location? = null
    /**
     * Prefix joined with "/" to the relative logo and cover paths from the JSON before they are
     * downloaded.
     */
    private val host = "http://places.example"

    /**
     * Passed to startActivityForSolution when a location connection error offers a fix-it screen.
     */
    private val REQUEST_CODE_LOCATION_EXCEPTION = 1
    private val REQUEST_CODE_SETTINGS = 2
    /**
     * Kept so stopListeningToLocation and onDestroy can end the stream.
     */
    private var subscription: Subscription? = null
    /**
     * Created on first use, which is inside startListeningToLocation.
     */
    private val fusedLocationApi: FusedLocationApiProvider by lazy { FusedLocationApiProvider() }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_place)

        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(true);
        val bundle = intent.extras
        if (!bundle.isEmpty) {
            val gson = Gson()
            dataPlace = gson.fromJson(bundle.getString("place"), JSONObject::class.java)
        }

        if (!dataPlace.isNull("logo")){
            var logo = dataPlace.getString("logo")
            Log.d("Detail Place",logo)
            // A logo containing "drawable" is looked up as a resource name with a null type, so
            // the string itself must carry the type; any other value is downloaded in the
            // background.
            if (logo.contains("drawable")){
                val resID = resources.getIdentifier(logo, null, packageName)
                imgLogoDetail.setImageDrawable(resources.getDrawable(resID))
            }else{
                DownloadImageTask(findViewById<ImageView>(R.id.imgLogoDetail))
                        .execute("$host/" + logo);
            }
        }else{
            // Places with no logo get a stock platform image.
            val resID = resources.getIdentifier("@android:drawable/ic_menu_report_image", null, packageName)
            imgLogoDetail.setImageDrawable(resources.getDrawable(resID))
        }

        if (!dataPlace.isNull("cover")){
            DownloadImageTask(findViewById<ImageView>(R.id.imgCoverDetail))
                    .execute("$host/"+ dataPlace.getString("cover"));
        }else{
            val resID = resources.getIdentifier("@android:drawable/ic_menu_report_image", null, packageName)
            imgCoverDetail.setImageDrawable(resources.getDrawable(resID))
        }

        lbNameDetail.text = if (dataPlace.isNull("name")) "" else dataPlace.getString("name")
        lbProvinceDetail.text = if (dataPlace.isNull("province")) "" else dataPlace.getString("province")
        lbOperateTimeDetail.text = if (dataPlace.isNull("operate_time")) "" else dataPlace.getString("operate_time")
        lbAddressDeatil.text = if (dataPlace.isNull("address")) "" else dataPlace.getString("address")
        lbDescDetail.text = if (dataPlace.isNull("detail")) "" else dataPlace.getString("detail")

        // Distance is in metres: 1523.4 gives "1.52 km." and exactly 1000 gives "1000.00 m.",
        // since the test is strictly greater than 1000.
        if (!dataPlace.isNull("distance")) {
            val distance = dataPlace.getDouble("distance")
            lbDistanceDetail.text = when{
                distance > 1000 ->  "%.2f km.".format(distance / 1000)
                else -> "%.2f m.".format(distance)
            }
        }else{
            lbDistanceDetail.text =  ""
        }

        // getMapAsync leads to onMapReady later; the touch listener asks the scroll view not to
        // intercept touches, so drags on the map move the map instead of scrolling the page.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapDetailFragment) as WorkaroundMapFragment
        mapFragment.getMapAsync(this)
        mapFragment.setListener(object : WorkaroundMapFragment.OnTouchListener {
            override fun onTouch() {
                detailLocationScrollView.requestDisallowInterceptTouchEvent(true)
            }
        })

        startListeningToLocation()

        btnGoDetail.setOnClickListener { actionTapBtnGo() }

        // A gas place gets a green-cyan background with an orange button; every other type gets
        // orange-brown with a green button.
        if (dataPlace.getString("type") == "gas"){
            bgGoView.setBackgroundColor(resources.getColor(R.color.colorGreenCyan))
            btnGoDetail.background = resources.getDrawable(R.drawable.button_radius_orange)
        }else{
            bgGoView.setBackgroundColor(resources.getColor(R.color.colorOrangeBrown))
            btnGoDetail.background = resources.getDrawable(R.drawable.button_radius_green)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true;
    }

    /**
     * Asks for high-accuracy fixes about once a second, but the callback unsubscribes after the
     * first fix, so one fix is normally used.
     */
    private fun startListeningToLocation() {
        val locationRequest = LocationRequest
                .create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
        val locationManager = LocationManager(fusedLocationApi)
        val stream = locationManager.streamForRequest(this, locationRequest)
        subscription = stream.subscribe(
                Action1<Location> { location ->
                    // Fill in the distance from the first fix when the place has none, then stop listening
                    locationCurr = location
                    // A distance from the JSON is kept as is; only a missing one is computed from
                    // the fix.
                    if (dataPlace.isNull("distance") && locationCurr !== null) {
                        var results = FloatArray(1)
                        var latCurr = locationCurr!!.latitude
                        var longCurr = locationCurr!!.longitude
                        // distanceBetween writes the distance in metres into results[0], so a
                        // one-element array is enough.
                        Location.distanceBetween(
                                latCurr, longCurr, dataPlace.getDouble("latitude"),
                                dataPlace.getDouble("longitude"),
                                results);
                        val distance = results[0].toDouble()
                        lbDistanceDetail.text = when {
                            distance > 1000 -> "%.2f km.".format(distance / 1000)
                            else -> "%.2f m.".format(distance)
                        }
                    }
                    // Ends the stream after the first fix whether or not a distance was computed.
                    stopListeningToLocation()
                },
                Action1<Throwable> { error ->
                    if (error !is LocationConnectionException) {
                    } else if (error.hasSolution()) {
                        // Only a LocationConnectionException that has a solution is acted on;
                        // every other error is ignored, and completion does nothing.
                        error.startActivityForSolution(this@DetailPlaceActivity,
                                REQUEST_CODE_LOCATION_EXCEPTION)
                    }
                },
                Action0 {

                }
        )

    }


    private fun stopListeningToLocation() {
        // The safe call skips the unsubscribe when no subscription has been stored.
        subscription?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the stream if the activity closes before any fix has arrived.
        stopListeningToLocation()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Camera and marker are set only when fine or coarse location permission is granted;
        // otherwise the map keeps its default view.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            val latLng = LatLng(dataPlace.getDouble("latitude"), dataPlace.getDouble("longitude"))
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            // Each known type gets its own pin; any other type string adds no marker.
            when (dataPlace.getString("type")){
                "gas" -> googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_gas)))
                "atm" -> googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_atm)))
                "lng/cng" -> googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_lng)))
                "wash" -> googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_wash)))
                "service" -> googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_service)))
            }
        }
    }

    /**
     * Opens directions from the stored fix to the place through an ACTION_VIEW intent on a Google
     * Maps URL with saddr and daddr set to "lat,long" pairs.
     */
    private fun actionTapBtnGo() {
        if (locationCurr != null){
            val latCurr = locationCurr!!.latitude.toString()
            val longCurr = locationCurr!!.longitude.toString()
            val latDest = dataPlace.getDouble("latitude").toString()
            val longDest = dataPlace.getDouble("longitude").toString()
            val mapIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr="+ latCurr + "," + longCurr + "&daddr="+latDest+","+longDest))
            startActivity(mapIntent)
        }


    }

    /**
     * Downloads an image on a background thread and shows it in the given ImageView on the UI
     * thread.
     */
    private class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Only the first URL is used. Any exception is logged and null is returned, and
         * onPostExecute then leaves the view unchanged.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = java.net.URL(urldisplay).openStream()
                // use closes the stream after decoding; decodeStream gives null for data it cannot
                // decode.
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                bmImage.setImageBitmap(result)
            }
        }
    }
}
