/*
 * Shows places of a requested type within 5 km of the device, nearest first. onCreate reads the
 * "type" extra and then starts two jobs: a one-shot location subscription and a background fetch
 * of all places of that type. Both jobs end by calling calculateDistance, so the result appears
 * when the second one finishes. If the fix arrives before the places, the first call finds an
 * empty list and shows the not-found toast. calculateDistance rebuilds dataPlaceResult from
 * dataPlaceAll and locationCurr, and ResultPlaceAdapter reads dataPlaceResult directly. Tapping a
 * row opens DetailPlaceActivity.
 */
package com.aldetia.gasstation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.LocationRequest
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD
import com.galrifen.reactivelocation.FusedLocationApiProvider
import com.galrifen.reactivelocation.LocationConnectionException
import com.galrifen.reactivelocation.LocationManager

import java.io.IOException
import java.net.URL

import okhttp3.OkHttpClient

import org.json.JSONObject

import rx.Subscription

class FindPlaceActivity:AppCompatActivity() {
    private val fusedLocationApi: FusedLocationApiProvider by lazy { FusedLocationApiProvider() }
    /**
     * Holds the active location stream so it can be cancelled; each call to
     * startListeningToLocation replaces it.
     */
    private var subscription: Subscription? = null
    private lateinit var hud:KProgressHUD
    private lateinit var type:String
    /**
     * The latest fix. It is null until the first location arrives, and calculateDistance skips
     * filtering while it is null.
     */
    private var locationCurr:Location? = null

    private val host = "http://places.example"

    private val TAG = "GAS STATION"
    /**
     * Code 1 serves both the permission callback and the result of a location-error resolution
     * activity.
     */
    private val REQUEST_CODE_LOCATION_EXCEPTION : Int = 1
    private val REQUEST_CODE_SETTINGS : Int = 2

    /**
     * dataPlaceAll keeps every place from the server; dataPlaceResult is the nearby, sorted subset
     * that the adapter shows.
     */
    var dataPlaceAll:ArrayList<JSONObject> = arrayListOf()
    var dataPlaceResult:ArrayList<JSONObject> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find_place)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        hud = KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        hud.setDimAmount(0.5f)

        // type is assigned only when extras exist, and getPlaceAll reads it to build its query.
        var bundle = this.intent.extras
        if(bundle != null){
            type = bundle.getString("type")
        }

        // The two jobs run independently; either may complete first, and both funnel into
        // calculateDistance.
        startListeningToLocation()
        getPlaceAll()

        val lvResult = findViewById<ListView>(R.id.listViewResultPlace)
        // The adapter is created once and reads dataPlaceResult live, so later changes are shown
        // by invalidating the views rather than by setting a new adapter.
        lvResult.adapter = ResultPlaceAdapter(applicationContext)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Restarts only when ACCESS_FINE_LOCATION appears in the result and was granted; other
        // permissions are ignored.
        if (requestCode == REQUEST_CODE_LOCATION_EXCEPTION) {
            permissions.forEachIndexed { i, value ->
                if (value == Manifest.permission.ACCESS_FINE_LOCATION){
                    if(grantResults[i] ==  PackageManager.PERMISSION_GRANTED) {
                        startListeningToLocation()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A resolution or settings screen that returns RESULT_OK triggers a retry; a cancelled one
        // leaves no stream running.
        if (requestCode == REQUEST_CODE_LOCATION_EXCEPTION && resultCode == Activity.RESULT_OK) {
            startListeningToLocation()
        } else if(requestCode == REQUEST_CODE_SETTINGS && resultCode == Activity.RESULT_OK) {
            startListeningToLocation()
        }
    }

    private fun startListeningToLocation(){
        // Cancels any earlier stream so that repeated starts never leave two subscribers.
        stopListeningToLocation()
        val locationManager = LocationManager(fusedLocationApi)

        // The request asks for high accuracy every 1000 ms, but the subscriber unsubscribes after
        // the first fix, so only one location is used.
        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)

        subscription = locationManager
                .streamForRequest(this, locationRequest)
                .subscribe(
                        { location ->
                            locationCurr = location
                            Log.d(TAG, "Location: ${location.latitude}, ${location.longitude}")

                            calculateDistance()

                            // Unsubscribing here makes the stream one-shot; a new fix needs
                            // another startListeningToLocation.
                            stopListeningToLocation()
                        },
                        { error ->
                            if (error is LocationConnectionException && error.hasSolution()) {
                                // A resolvable error launches a system activity, whose result
                                // comes back to onActivityResult with code 1 and restarts the
                                // stream. Errors that cannot be resolved are only logged.
                                error.startActivityForSolution(this, REQUEST_CODE_LOCATION_EXCEPTION)
                            }

                            Log.e(TAG, "Error: ${error.message}")
                        },
                        { Log.d(TAG, "Completed") }
                )
    }

    private fun stopListeningToLocation() {
        subscription?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopListeningToLocation()
    }

    /**
     * Builds the query from type and runs a one-off AsyncTask. The reload button in the error
     * dialog calls this again.
     */
    fun getPlaceAll() {
        val urlPlaceAll = "$host/place/getbytype?type=$type"
        Log.d(TAG,urlPlaceAll)

        class PlaceAllService() : AsyncTask<Void, Void, Message>() {

            override fun onPreExecute() {
                super.onPreExecute()
                hud.show()
            }

            override fun doInBackground(vararg voids: Void): Message {
                val okHttpClient = OkHttpClient()
                val builder = okhttp3.Request.Builder()
                val request = builder.url(urlPlaceAll).build()
                // The Message is used only as a carrier: what 1 carries the body text, and what 0
                // carries an error text for the dialog.
                val message = Message()

                try {
                    val response = okHttpClient.newCall(request).execute()

                    if (response.isSuccessful()) {
                        message.what = 1
                        // Reading the body fully as a string also releases the response.
                        message.obj = response.body()!!.string()

                    } else {
                        message.what = 0
                        message.obj = "Not Success\ncode : " + response.code()
                        response.close()
                    }

                } catch (e: IOException) {
                    e.printStackTrace()

                    message.what = 0
                    // Every IOException, connection failures included, gets this same prefix.
                    message.obj = "Error\n TimeoutException " + e.message
                }

                return message
            }

            override fun onPostExecute(message: Message) {
                super.onPostExecute(message)
                // The HUD is dismissed before parsing, so it closes on every outcome.
                hud.dismiss()

                if (message.what == 1) {

                    val jsonData = message.obj as String
                    val jObject = backendReply(jsonData)
                    // JSONObject.getBoolean throws if "success" is missing or not a boolean.
                    val jSuccess = jObject.getBoolean("success")

                    if (jSuccess) {

                        val jArray = jObject.getJSONArray("data")

                        // The old list is replaced, not appended to. With an empty array the range
                        // 0..-1 adds nothing.
                        dataPlaceAll.clear()

                        (0..(jArray.length() - 1)).forEach {
                            dataPlaceAll.add(jArray.get(it) as JSONObject)
                        }

                        // If no fix exists yet, this call only clears the results; the later
                        // location callback fills them.
                        calculateDistance()
                    } else {
                        var msgError = ""

                        // an empty "data" ("[]" or "{}") means the error text is in "desc"
                        if (jObject.get("data").toString().length == 2) {
                            msgError = jObject.getString("desc")

                        } else {

                            // Here "data" maps field names to arrays of messages, and every
                            // message becomes one line. For example, {"name":["a","b"]} yields
                            // "a\nb\n".
                            val dataErr = jObject.getJSONObject("data")

                            dataErr.keys().forEach {
                                val objError = dataErr.getJSONArray(it)
                                (0..(objError.length() - 1)).forEach {
                                    msgError += objError.getString(it) + "\n"
                                }
                            }
                        }

                        showAlertDialogMessage(msgError, "พบข้อผิดพลาด!!")
                    }
                } else {
                    showAlertDialogMessage(message.obj.toString(), "พบข้อผิดพลาด!!")
                }

                // The Message goes back to the pool only after its last read.
                message.recycle()
            }

            private fun showAlertDialogMessage(message: String, title: String = "") {
                val alertDialogBuilder = AlertDialog.Builder(this@FindPlaceActivity)
                alertDialogBuilder.setTitle(title)
                alertDialogBuilder.setMessage(message)
                alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }

                // "reload" starts a fresh fetch with the same type and shows the HUD again.
                alertDialogBuilder.setNegativeButton("reload") { _, _ -> getPlaceAll() }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
        PlaceAllService().execute()
    }

    fun calculateDistance() {
        // Clearing first means that with no fix the list ends up empty.
        dataPlaceResult.clear()

        if(locationCurr != null) {
            val locationCurrLongitude = locationCurr!!.longitude
            val locationCurrLatitude = locationCurr!!.latitude

            dataPlaceAll.forEach {
                val results = FloatArray(1)
                // distanceBetween writes the distance in meters into results[0]. It is stored on
                // the place as "distance", which the sort and the adapter read.
                Location.distanceBetween(locationCurrLatitude, locationCurrLongitude, it.getDouble("latitude"), it.getDouble("longitude"), results)
                val distanceInMeters = results[0]
                it.put("distance", distanceInMeters)

                // keep only places within 5 km
                if(distanceInMeters <= 5000) dataPlaceResult.add(it)
            }

            // The toast appears only when a fix exists and no place falls within range.
            if(dataPlaceResult.size == 0) {
                Toast.makeText(this,"Not found",Toast.LENGTH_SHORT).show()
            } else {
                // Sorted in ascending order, so the nearest place is first.
                dataPlaceResult.sortBy { it.getDouble("distance") }
            }
        }

        findViewById<ListView>(R.id.listViewResultPlace).invalidateViews()
    }

    inner class ResultPlaceAdapter(context: Context) : BaseAdapter() {
        val mInflater: LayoutInflater
        val mContext:Context

        init {
            mContext = context
            mInflater = LayoutInflater.from(mContext)
        }

        override fun getCount():Int{
            return dataPlaceResult.count()
        }

        override fun getItem(index:Int):Any{
            return dataPlaceResult[index]
        }

        override fun getItemId(index:Int):Long{
            // Returns the item's position in dataPlaceResult as its id.
            return dataPlaceResult.indexOf(getItem(index)).toLong()
        }

        /**
         * Uses the holder pattern: a new row is inflated and its holder stored in the tag, and a
         * recycled row reuses the holder from its tag.
         */
        override fun getView(index:Int, convertView: View?, parent: ViewGroup?): View{
            var holderView: ResultPlaceAdapterView
            var view: View
            if (convertView == null){
                view = mInflater.inflate(R.layout.item_listview_place, null)

                holderView = ResultPlaceAdapterView()
                holderView.imgLogo = view.findViewById(R.id.imgPlaceLogo)
                holderView.lbName = view.findViewById(R.id.lbPlaceName)
                holderView.lbProvince = view.findViewById(R.id.lbPlaceProvince)
                holderView.lbDistance = view.findViewById(R.id.lbPlaceDistance)

                view.tag = holderView
            } else {
                holderView = convertView.tag as ResultPlaceAdapterView
                view = convertView
            }

            val placeObj = dataPlaceResult[index]
            val distance = placeObj.getDouble("distance")

            holderView.lbName.text = placeObj.getString("name")
            holderView.lbProvince.text = placeObj.getString("province")
            // Values over 1000 m switch to km. For example, 2345.6 gives "2.35 km." and 850 gives
            // "850.00 m."; exactly 1000 still shows "1000.00 m.".
            holderView.lbDistance.text= if (distance > 1000) String.format("%.2f km.", (distance/1000)) else String.format("%.2f m.", (distance))

            // A recycled row drops the logo and the download of the place it showed before.
            (holderView.imgLogo.tag as? DownloadImageTask)?.cancel(true)
            holderView.imgLogo.setImageDrawable(null)
            if (!placeObj.isNull("logo")){
                var logo = placeObj.getString("logo")

                // bundled logos are resource names, others are paths on the server
                if(logo.contains("drawable")){
                    // Resolves the logo name against this package's resources.
                    var resID = resources.getIdentifier(logo, null, packageName)
                    var drawable:Drawable = resources.getDrawable(resID)
                    holderView.imgLogo.setImageDrawable(drawable)
                }else{
                    var urlImage = "$host/"+placeObj.getString("logo")
                    // The running task is kept in the tag so that a later rebind of this row can
                    // cancel it.
                    holderView.imgLogo.tag = DownloadImageTask(holderView.imgLogo).execute(urlImage)
                }
            }

            // The listener is reattached on every bind so it captures the place currently shown in
            // the row.
            view.setOnClickListener {
                actionTapPlace(placeObj)
            }

            return view
        }

        fun actionTapPlace(placeObject:JSONObject){
            val detailPlaceIntent = Intent(this@FindPlaceActivity, DetailPlaceActivity::class.java)
            // The place travels as a Gson-produced string under the "place" extra.
            detailPlaceIntent.putExtra("place",Gson().toJson(placeObject))
            this@FindPlaceActivity.startActivity(detailPlaceIntent)
        }
    }

    /**
     * Caches the four child views of one row so that recycled rows skip findViewById.
     */
    class ResultPlaceAdapterView {
        lateinit var imgLogo:ImageView
        lateinit var lbName:TextView
        lateinit var lbProvince:TextView
        lateinit var lbDistance:TextView
    }

    /**
     * Downloads and decodes one image on a background thread and sets it on the given ImageView. A
     * failure yields null, which leaves the image empty.
     */
    private class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = URL(urldisplay).openStream()
                // use closes the stream whether or not decoding succeeds.
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // A cancelled AsyncTask calls onCancelled instead of this method, so a cancelled
            // download never draws into a recycled row.
            bmImage.setImageBitmap(result)
        }
    }
}
