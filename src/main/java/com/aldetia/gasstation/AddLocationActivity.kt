/*
 * Collects the details of a place (name, category, opening hours, province, address, description,
 * logo, cover and a map pin) and sends them to a web endpoint, either to create a new place or to
 * update an existing one. A "place" extra switches the screen into edit mode, and a non-empty
 * dataLocation is the test for that mode everywhere in the class. The map callback and a single
 * location fix can arrive in either order, and whichever comes second places the first pin. For an
 * image pick, TYPE_IMAGE is set before the picker opens. The returned bitmap is shown and
 * uploaded, and the upload reply is kept in dataImgLogo or dataImgCover, which
 * actionCreateLocation later turns into the logo and cover paths of the request.
 */
package com.aldetia.gasstation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD
import com.galrifen.reactivelocation.FusedLocationApiProvider
import com.galrifen.reactivelocation.LocationConnectionException
import com.galrifen.reactivelocation.LocationManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1

import unnamed.RequestHandler
import unnamed.Utility
import unnamed.WorkaroundMapFragment

/**
 * Registered as the map's ready callback in onCreate through getMapAsync, so onMapReady runs once
 * the map fragment has its GoogleMap.
 */
class AddLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Request code for the camera intent, compared in onActivityResult against the code for
     * gallery picks (SELECT_FILE, 1).
     */
    private var REQUEST_CAMERA: Int = 0
    /**
     * Image slot the next camera or gallery result belongs to: 0 for the logo, 1 for the cover. It
     * is set when a dialog opens and read both when the picker result arrives and when the upload
     * finishes.
     */
    private var TYPE_IMAGE: Int = 0
    /**
     * Category table. Its order fixes the meaning of indexShopType, so index 0 is the entry shown
     * by default and index 4 gets the bank list in actionTapLogo; putPinOnMap uses the same order
     * to pick a pin icon.
     */
    private lateinit var dataShopType: JSONArray
    private lateinit var dataGasType: JSONArray
    /**
     * Each entry's "type" is lowercased and used as a drawable name for the logo, and its "name"
     * is the text shown in the logo dialog.
     */
    private lateinit var dataATMType: JSONArray
    /**
     * Province table. A pick stores its index in indexProvince, but the request sends the province
     * "name", and edit mode also matches by name.
     */
    private lateinit var dataProvince: JSONArray
    /**
     * Signed-in user parsed from the "setting" preferences. Its "id" becomes the owner of new
     * places and of uploaded images.
     */
    private lateinit var dataUser: JSONObject
    /**
     * Position in dataShopType of the chosen category. It defaults to 0, so a new place starts
     * with the first category.
     */
    private var indexShopType: Int = 0
    /**
     * Null until onMapReady runs. The location callback checks it before drawing and otherwise
     * leaves the pin to onMapReady.
     */
    private var mMap: GoogleMap? = null
    /**
     * First fix from the location stream. onMapReady reads it when the fix arrives before the map
     * is ready.
     */
    private var locationCurr: Location? = null
    /**
     * Location stream subscription. It is unsubscribed after the first fix and again in onDestroy.
     */
    private var subscription: Subscription? = null
    /**
     * Base address for the create, update and upload calls and for downloading stored images,
     * joined as host + "/" + path.
     */
    private val host = "http://places-api.example"
    private val SELECT_FILE = 1
    private val REQUEST_CODE_LOCATION_EXCEPTION = 3
    private val REQUEST_CODE_SETTINGS = 2
    /**
     * Coordinates sent with the request. They stay at 0.0 until a fix, a map tap or the edited
     * place sets them, and validate treats 0.0/0.0 with no fix as no pin.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Created on first access, which is the LocationManager built in startListeningToLocation.
     */
    private val fusedLocationApi: FusedLocationApiProvider by lazy { FusedLocationApiProvider() }
    /**
     * Logo choice. It is empty when nothing was picked, holds a dataGasType or dataATMType entry
     * for a built-in logo, or holds the upload reply's data object, which carries "path".
     */
    private var dataImgLogo: JSONObject = JSONObject()
    private var dataImgCover: JSONObject = JSONObject()
    /**
     * Progress indicator shown for the length of an image upload.
     */
    internal lateinit var hud: KProgressHUD
    /**
     * Place being edited. It is empty for a new place, and that emptiness selects the create
     * endpoint and lets the location fix move the pin.
     */
    internal var dataLocation: JSONObject = JSONObject()
    /**
     * -1 means no province chosen. validate rejects -1, which keeps the dataProvince lookup in
     * actionCreateLocation in range.
     */
    private var indexProvince: Int = -1
    /**
     * Setup order matters here: the tables and dataLocation must exist before setDataToView, the
     * map callback and the location stream read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_location)
        // The "type" values are sent verbatim in the request's type parameter, and edit mode maps
        // a stored type back to its row.
        dataShopType = JSONArray("[{\"name\": \"Gas Station\", \"type\": \"gas\"}," +
                "{\"name\": \"Car Wash\", \"type\": \"wash\"}," +
                "{\"name\": \"Car Service\", \"type\": \"service\"}," +
                "{\"name\": \"LNG/CNG Station\", \"type\": \"lng/cng\"}," +
                "{\"name\": \"ATM\", \"type\": \"atm\"}]")

        dataGasType = JSONArray("[{\"type\": \"PTT\", \"file\": \"ptt_logo\"}, " +
                "{\"type\": \"SHELL\", \"file\": \"shell_logo\"}," +
                "{\"type\": \"บางจาก\", \"file\": \"bangchak_logo\"}," +
                "{\"type\": \"ESSO\", \"file\": \"esso_logo\"}," +
                "{\"type\": \"PT\", \"file\": \"pt_logo\"}," +
                "{\"type\": \"other\", \"file\": \"logo\"}]")
        // For these rows the lowercased "type" is the drawable name, so a row with type "ABC"
        // would show and save "@drawable/abc".
        dataATMType = JSONArray("[{\"type\": \"BBL\", \"name\": \"ธนาคารกรุงเทพ\"}," +
                "{\"type\": \"KBANK\", \"name\": \"ธนาคารกสิกรไทย\"}," +
                "{\"type\": \"KTB\", \"name\": \"ธนาคารกรุงไทย\"}," +
                "{\"type\": \"TMB\", \"name\": \"ธนาคารทหารไทย\"}," +
                "{\"type\": \"SCB\", \"name\": \"ธนาคารไทยพาณิชย์\"}," +
                "{\"type\": \"BAY\", \"name\": \"ธนาคารกรุงศรีอยุธยา\"}," +
                "{\"type\": \"CIMB\", \"name\": \"ธนาคารซีไอเอ็มบีไทย\"}," +
                "{\"type\": \"TBANK\", \"name\": \"ธนาคารธนชาต\"}," +
                "{\"type\": \"GSB\", \"name\": \"ธนาคารออมสิน\"}," +
                "{\"type\": \"BAAC\", \"name\": \"ธนาคารเพื่อการเกษตรและสหกรณ์การเกษตร\"}," +
                "{\"type\": \"ISALAM\", \"name\": \"ธนาคารอิสลามแห่งประเทศไทย\"}," +
                "{\"type\": \"GHB\", \"name\": \"ธนาคารอาคารสงเคราะห์\"}]")

        // Rows appear in the province dialog in this order, and the dialog's "which" index maps
        // straight back into this array.
        dataProvince = JSONArray("[{\"pid\": \"10\",\"name\": \"กรุงเทพมหานคร\"}," +
                "{\"pid\": \"11\",\"name\": \"สมุทรปราการ\"}," +
                "{\"pid\": \"12\",\"name\": \"นนทบุรี\"}," +
                "{\"pid\": \"13\",\"name\": \"ปทุมธานี\"}," +
                "{\"pid\": \"14\",\"name\": \"พระนครศรีอยุธยา\"}," +
                "{\"pid\": \"15\",\"name\": \"อ่างทอง\"}," +
                "{\"pid\": \"16\",\"name\": \"ลพบุรี\"}," +
                "{\"pid\": \"17\",\"name\": \"สิงห์บุรี\"}," +
                "{\"pid\": \"18\",\"name\": \"ชัยนาท\"}," +
                "{\"pid\": \"19\",\"name\": \"สระบุรี\"}," +
                "{\"pid\": \"20\",\"name\": \"ชลบุรี\"}," +
                "{\"pid\": \"21\",\"name\": \"ระยอง\"}," +
                "{\"pid\": \"22\",\"name\": \"จันทบุรี\"}," +
                "{\"pid\": \"23\",\"name\": \"ตราด\"}," +
                "{\"pid\": \"24\",\"name\": \"ฉะเชิงเทรา\"}," +
                "{\"pid\": \"25\",\"name\": \"ปราจีนบุรี\"}," +
                "{\"pid\": \"26\",\"name\": \"นครนายก\"}," +
                "{\"pid\": \"27\",\"name\": \"สระแก้ว\"}," +
                "{\"pid\": \"30\",\"name\": \"นครราชสีมา\"}," +
                "{\"pid\": \"31\",\"name\": \"บุรีรัมย์\"}," +
                "{\"pid\": \"32\",\"name\": \"สุรินทร์\"}," +
                "{\"pid\": \"33\",\"name\": \"ศรีสะเกษ\"}," +
                "{\"pid\": \"34\",\"name\": \"อุบลราชธานี\"}," +
                "{\"pid\": \"35\",\"name\": \"ยโสธร\"}," +
                "{\"pid\": \"36\",\"name\": \"ชัยภูมิ\"}," +
                "{\"pid\": \"37\",\"name\": \"อำนาจเจริญ\"}," +
                "{\"pid\": \"38\",\"name\": \"บึงกาฬ\"}," +
                "{\"pid\": \"39\",\"name\": \"หนองบัวลำภู\"}," +
                "{\"pid\": \"40\",\"name\": \"ขอนแก่น\"}," +
                "{\"pid\": \"41\",\"name\": \"อุดรธานี\"}," +
                "{\"pid\": \"42\",\"name\": \"เลย\"}," +
                "{\"pid\": \"43\",\"name\": \"หนองคาย\"}," +
                "{\"pid\": \"44\",\"name\": \"มหาสารคาม\"}," +
                "{\"pid\": \"45\",\"name\": \"ร้อยเอ็ด\"}," +
                "{\"pid\": \"46\",\"name\": \"กาฬสินธุ์\"}," +
                "{\"pid\": \"47\",\"name\": \"สกลนคร\"}," +
                "{\"pid\": \"48\",\"name\": \"นครพนม\"}," +
                "{\"pid\": \"49\",\"name\": \"มุกดาหาร\"}," +
                "{\"pid\": \"50\",\"name\": \"เชียงใหม่\"}," +
                "{\"pid\": \"51\",\"name\": \"ลำพูน\"}," +
                "{\"pid\": \"52\",\"name\": \"ลำปาง\"}," +
                "{\"pid\": \"53\",\"name\": \"อุตรดิตถ์\"}," +
                "{\"pid\": \"54\",\"name\": \"แพร่\"}," +
                "{\"pid\": \"55\",\"name\": \"น่าน\"}," +
                "{\"pid\": \"56\",\"name\": \"พะเยา\"}," +
                "{\"pid\": \"57\",\"name\": \"เชียงราย\"}," +
                "{\"pid\": \"58\",\"name\": \"แม่ฮ่องสอน\"}," +
                "{\"pid\": \"60\",\"name\": \"นครสวรรค์\"}," +
                "{\"pid\": \"61\",\"name\": \"อุทัยธานี\"}," +
                "{\"pid\": \"62\",\"name\": \"กำแพงเพชร\"}," +
                "{\"pid\": \"63\",\"name\": \"ตาก\"}," +
                "{\"pid\": \"64\",\"name\": \"สุโขทัย\"}," +
                "{\"pid\": \"65\",\"name\": \"พิษณุโลก\"}," +
                "{\"pid\": \"66\",\"name\": \"พิจิตร\"}," +
                "{\"pid\": \"67\",\"name\": \"เพชรบูรณ์\"}," +
                "{\"pid\": \"70\",\"name\": \"ราชบุรี\"}," +
                "{\"pid\": \"71\",\"name\": \"กาญจนบุรี\"}," +
                "{\"pid\": \"72\",\"name\": \"สุพรรณบุรี\"}," +
                "{\"pid\": \"73\",\"name\": \"นครปฐม\"}," +
                "{\"pid\": \"74\",\"name\": \"สมุทรสาคร\"}," +
                "{\"pid\": \"75\",\"name\": \"สมุทรสงคราม\"}," +
                "{\"pid\": \"76\",\"name\": \"เพชรบุรี\"}," +
                "{\"pid\": \"77\",\"name\": \"ประจวบคีรีขันธ์\"}," +
                "{\"pid\": \"80\",\"name\": \"นครศรีธรรมราช\"}," +
                "{\"pid\": \"81\",\"name\": \"กระบี่\"}," +
                "{\"pid\": \"82\",\"name\": \"พังงา\"}," +
                "{\"pid\": \"83\",\"name\": \"ภูเก็ต\"}," +
                "{\"pid\": \"84\",\"name\": \"สุราษฎร์ธานี\"}," +
                "{\"pid\": \"85\",\"name\": \"ระนอง\"}," +
                "{\"pid\": \"86\",\"name\": \"ชุมพร\"}," +
                "{\"pid\": \"90\",\"name\": \"สงขลา\"}," +
                "{\"pid\": \"91\",\"name\": \"สตูล\"}," +
                "{\"pid\": \"92\",\"name\": \"ตรัง\"}," +
                "{\"pid\": \"93\",\"name\": \"พัทลุง\"}," +
                "{\"pid\": \"94\",\"name\": \"ปัตตานี\"}," +
                "{\"pid\": \"95\",\"name\": \"ยะลา\"}," +
                "{\"pid\": \"96\",\"name\": \"นราธิวาส\"}]")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The indicator is built once here and reused by every UploadImage task.
        hud = KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setDimAmount(0.5f)
        val appPref = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
        // The stored user JSON text is turned into a JSONObject, and later code reads only its
        // "id".
        dataUser = Gson().fromJson(appPref.getString("user", ""), JSONObject::class.java)
        val extras = intent.extras
        // With a "place" extra the form is filled from it and the button text is changed, so the
        // screen acts as an editor.
        if (extras?.containsKey("place") == true) {
            dataLocation = Gson().fromJson(extras.getString("place"), JSONObject::class.java)
            setDataToView()
        }
        // Touching the map stops the surrounding scroll view from taking the gesture, so drags pan
        // the map rather than scroll the form.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as WorkaroundMapFragment
        mapFragment.getMapAsync(this)
        mapFragment.setListener(object : WorkaroundMapFragment.OnTouchListener {
            override fun onTouch() {
                val view = findViewById<ScrollView>(R.id.addLocationScrollView)
                view.requestDisallowInterceptTouchEvent(true)
            }
        })
        // Started on every launch. In edit mode the fix is stored but the pin stays on the place's
        // own coordinates.
        startListeningToLocation()
        findViewById<View>(R.id.lbShopType).setOnClickListener { actionTapSelectCategory() }
        findViewById<View>(R.id.imgLogoShop).setOnClickListener { actionTapLogo() }
        findViewById<View>(R.id.imgCoverShop).setOnClickListener { actionTapCover() }
        findViewById<View>(R.id.lbProvinceShop).setOnClickListener { actionTapSelectProvince() }
        findViewById<View>(R.id.btnCreateLocation).setOnClickListener { actionCreateLocation() }
        // In edit mode setDataToView has already set this label from the place's type, so the
        // default label is only written for a new place.
        if (dataLocation.length() == 0) {
            findViewById<TextView>(R.id.lbShopType).text = (dataShopType.get(indexShopType) as JSONObject).getString("name")
        }
        hideSoftKeyBoard()
    }

    /**
     * Hides the keyboard only when the input method is taking text, using the window of whatever
     * view has focus.
     */
    private fun hideSoftKeyBoard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0) //hide keyboard
        }
    }

    /**
     * Copies dataLocation into the form. Each missing key leaves its field blank, and type and
     * province are matched back to their table indices so a later save sends the same values.
     */
    private fun setDataToView() {

        findViewById<EditText>(R.id.tfShopName).setText(
                if (dataLocation.isNull("name")) "" else dataLocation.getString("name"))

        // A type that matches no row leaves indexShopType at 0 and the label unchanged.
        if (!dataLocation.isNull("type")) {
            for (i in 0..(dataShopType.length() - 1)) {
                val d = dataShopType.get(i) as JSONObject
                if (d.getString("type") == dataLocation.getString("type")) {
                    indexShopType = i
                    findViewById<TextView>(R.id.lbShopType).text = d.getString("name")
                    break
                }
            }
        }
        findViewById<EditText>(R.id.tfOperateTime).setText(
                if (dataLocation.isNull("operate_time")) "" else dataLocation.getString("operate_time"))
        // Logos saved from the built-in lists are "@drawable/..." names resolved locally; any
        // other value is a server path fetched from host.
        if (!dataLocation.isNull("logo")) {
            val path = dataLocation.getString("logo")
            if (path.contains("drawable")) {
                val imageResource = resources.getIdentifier(path, null, packageName)
                findViewById<ImageView>(R.id.imgLogoShop).setImageDrawable(resources.getDrawable(imageResource))
            } else {
                // For a stored path such as "img/a.jpg" this gives host + "/img/a.jpg".
                val urlImage = host + "/" + path
                DownloadImageTask(findViewById<ImageView>(R.id.imgLogoShop))
                        .execute(urlImage)
            }
            findViewById<ImageView>(R.id.imgLogoShop).setBackgroundResource(R.color.colorTextField)
        }
        // Covers only ever come from uploads, so they are always downloaded.
        if (!dataLocation.isNull("cover")) {
            val path = dataLocation.getString("cover")
            val urlImage = host + "/" + path
            DownloadImageTask(findViewById<ImageView>(R.id.imgCoverShop))
                    .execute(urlImage)
            findViewById<ImageView>(R.id.imgCoverShop).setBackgroundResource(R.color.colorTextField)
        }
        // Matching is by exact name. A province that isn't in the table keeps indexProvince at -1,
        // and validate then blocks saving until one is chosen.
        if (!dataLocation.isNull("province")) {
            for (i in 0..(dataProvince.length() - 1)) {
                val d = dataProvince.get(i) as JSONObject
                if (d.getString("name") == dataLocation.getString("province")) {
                    indexProvince = i
                    findViewById<TextView>(R.id.lbProvinceShop).text = d.getString("name")
                    break
                }
            }
        }
        findViewById<EditText>(R.id.tfShopAddress).setText(
                if (dataLocation.isNull("address")) "" else dataLocation.getString("address"))
        findViewById<EditText>(R.id.tfShopDetail).setText(
                if (dataLocation.isNull("detail")) "" else dataLocation.getString("detail"))
        // The button label is switched to mark update mode; the endpoint itself is chosen in
        // actionCreateLocation from dataLocation.
        findViewById<Button>(R.id.btnCreateLocation).text = "อัพเดตข้อมูล"
    }

    /**
     * The toolbar's up arrow closes the screen without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only successful results are handled. A gallery pick comes back with code 1 (SELECT_FILE) and
     * a camera shot with REQUEST_CAMERA; other codes, such as the location-settings request, get
     * no action here.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data!!)
            }
    }

    /**
     * Requests high-accuracy fixes every second, but the subscriber stops after the first one, so
     * in effect a single position is taken.
     */
    private fun startListeningToLocation() {
        val manager = LocationManager(fusedLocationApi)
        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
        // The three callbacks handle a fix, an error, and completion (which does nothing).
        subscription = manager.streamForRequest(this, locationRequest)
                .subscribe(object : Action1<Location> {
                    override fun call(location: Location) {
                        locationCurr = location
                        // Only a new place follows the device. When editing, the fix is kept in
                        // locationCurr, but the pin and coordinates stay where onMapReady put
                        // them.
                        if (dataLocation.length() == 0) {
                            if (mMap != null) {
                                mMap!!.clear()
                                latitude = locationCurr!!.latitude
                                longitude = locationCurr!!.longitude
                                val cameraPosition: LatLng = LatLng(latitude, longitude)
                                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        cameraPosition, 14f))
                                putPinOnMap(cameraPosition)
                            }
                        }
                        // Unsubscribing after the first delivery keeps later fixes from moving the
                        // pin away from one the user placed by tapping.
                        stopListeningToLocation()
                    }
                }, object : Action1<Throwable> {
                    // Only connection errors that can be resolved start a resolution screen
                    // (request code 3); other errors end the stream silently, and the pin then
                    // depends on a map tap.
                    override fun call(error: Throwable) {
                        if (error is LocationConnectionException && error.hasSolution())
                            error.startActivityForSolution(this@AddLocationActivity, REQUEST_CODE_LOCATION_EXCEPTION)
                    }
                }, Action0 { })
    }

    /**
     * Called after the first fix and in onDestroy, so it may run on a subscription that has
     * already ended.
     */
    private fun stopListeningToLocation() {
        if (subscription != null) subscription!!.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopListeningToLocation()
    }

    /**
     * Places the first pin if data is already there and installs the tap handler. Without a
     * location permission none of this runs, so the map stays empty and taps set no coordinates.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        // Either a fine or a coarse location permission is enough to show the my-location layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap!!.isMyLocationEnabled = true
            // Edit mode takes precedence: the stored "latitude" and "longitude" strings are
            // parsed, e.g. "13.75" gives 13.75, and the camera centres there at zoom 14.
            if (dataLocation.length() != 0) {
                mMap!!.clear()
                latitude = dataLocation.getString("latitude").toDouble()
                longitude = dataLocation.getString("longitude").toDouble()
                val cameraPosition: LatLng = LatLng(latitude, longitude)
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        cameraPosition, 14f))
                putPinOnMap(cameraPosition)
            } else if (locationCurr != null) {
                mMap!!.clear()
                latitude = locationCurr!!.latitude
                longitude = locationCurr!!.longitude
                val cameraPosition: LatLng = LatLng(latitude, longitude)
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        cameraPosition, 14f))
                putPinOnMap(cameraPosition)
            }
            // Each tap clears the map and moves the single pin, and the tapped point becomes the
            // coordinates that get submitted.
            mMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    mMap!!.clear()
                    latitude = latLng.latitude
                    longitude = latLng.longitude
                    putPinOnMap(latLng)
                }
            })
            // Returning true consumes marker taps, so the map's default marker handling does not
            // run.
            mMap!!.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { true })
        }
    }

    /**
     * The icon is picked from indexShopType at the moment the pin is placed. Changing the category
     * afterwards leaves the current marker as it is until the next tap or redraw, and an index
     * outside 0 to 4 adds no marker.
     */
    private fun putPinOnMap(latLng: LatLng) {
        when (indexShopType) {
            0 -> {
                mMap!!.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_pin_gas)))
            }
            1 -> {
                mMap!!.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_pin_wash)))
            }
            2 -> {
                mMap!!.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_pin_service)))
            }
            3 -> {
                mMap!!.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_pin_lng)))
            }
            4 -> {
                mMap!!.addMarker(MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_pin_atm)))
            }
        }
    }

    /**
     * Single-choice dialog with the current category pre-checked. Picking a row updates the index
     * and the label and closes at once.
     */
    private fun actionTapSelectCategory() {
        val builderSingle = AlertDialog.Builder(this)
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for (i in 0..(dataShopType.length() - 1)) {
            arrayAdapter.add((dataShopType.get(i) as JSONObject).getString("name"))
        }
        // Because the dialog is built from dataShopType in order, the clicked index is directly a
        // dataShopType index.
        builderSingle.setSingleChoiceItems(
                arrayAdapter, indexShopType, DialogInterface.OnClickListener { dialog, index ->
            indexShopType = index;
            findViewById<TextView>(R.id.lbShopType).text = (dataShopType.get(index) as JSONObject).getString("name")
            dialog.dismiss()
        });
        builderSingle.setTitle("หมวดหมู่ร้าน");
        builderSingle.show();
    }

    /**
     * A plain list dialog; a chosen row sets indexProvince, which is what validate and
     * actionCreateLocation read.
     */
    private fun actionTapSelectProvince() {
        val builderSingle = AlertDialog.Builder(this);
        builderSingle.setTitle("เลือกจังหวัด");
        val items = ArrayList<String>();
        for (i in 0..(dataProvince.length() - 1)) items.add((dataProvince.get(i) as JSONObject).getString("name"))
        // The bound check guards the dataProvince lookup; every row in this dialog is a province,
        // so a tap within the list always passes it.
        builderSingle.setItems(items.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
            if (which < dataProvince.length()) {
                indexProvince = which
                findViewById<TextView>(R.id.lbProvinceShop).text = (dataProvince.get(which) as JSONObject).getString("name")
            }
            dialog.dismiss()
        });
        builderSingle.show();
    }

    /**
     * Marks the next result as a logo and builds a menu: for the first category (index 0) the
     * built-in logos from dataGasType, for index 4 the banks from dataATMType, and for the rest
     * only the gallery, camera and cancel items, which always come after any built-in rows.
     */
    private fun actionTapLogo() {
        TYPE_IMAGE = 0
        val builderSingle = AlertDialog.Builder(this);
        builderSingle.setTitle("เพิ่มรูปภาพ");
        val items = ArrayList<String>();
        // In the two list branches, indices below the table length are built-in logos and the
        // three items after them are told apart by their text, not by their position.
        if (indexShopType == 0) {
            for (i in 0..(dataGasType.length() - 1)) {
                val d = dataGasType.get(i) as JSONObject
                items.add(d.getString("type"))
            }
            items.add("เลือกจากแกลเลอรี")
            items.add("ภาพถ่าย")
            items.add("ยกเลิก")
            builderSingle.setItems(items.toTypedArray(),
                    DialogInterface.OnClickListener { dialog, which ->
                if (which < dataGasType.length()) {
                    dataImgLogo = dataGasType.get(which) as JSONObject
                    val uriImg = "@drawable/" + dataImgLogo.getString("file")
                    val imageResource = resources.getIdentifier(uriImg, null, packageName)
                    findViewById<ImageView>(R.id.imgLogoShop).setImageDrawable(resources.getDrawable(imageResource))
                    findViewById<ImageView>(R.id.imgLogoShop).setBackgroundResource(R.color.colorTextField)
                } else {
                    // The camera or gallery opens only when Utility.checkPermission returns true;
                    // otherwise the tap does nothing more.
                    val result = Utility.checkPermission(this@AddLocationActivity)
                    if (items[which] == "ภาพถ่าย") {
                        if (result) {
                            cameraIntent()
                        }
                    } else if (items[which] == "เลือกจากแกลเลอรี") {
                        if (result) {
                            galleryIntent()
                        }
                    } else if (items[which] == "ยกเลิก") {
                        dialog.dismiss()
                    }
                }
            });
        } else if (indexShopType == 4) {
            // Bank rows are listed by their "name", while the drawable used and saved comes from
            // the lowercased "type".
            for (i in 0..(dataATMType.length() - 1)) {
                val d = dataATMType.get(i) as JSONObject
                items.add(d.getString("name"))
            }
            items.add("เลือกจากแกลเลอรี")
            items.add("ภาพถ่าย")
            items.add("ยกเลิก")
            builderSingle.setItems(items.toTypedArray(),
                    DialogInterface.OnClickListener { dialog, which ->
                if (which < dataATMType.length()) {
                    dataImgLogo = dataATMType.get(which) as JSONObject
                    // Example: a row with type "ABC" resolves "@drawable/abc", the same string
                    // actionCreateLocation later sends as the logo.
                    val uriImg = "@drawable/" + dataImgLogo.getString("type").toLowerCase()
                    val imageResource = resources.getIdentifier(uriImg, null, packageName)
                    findViewById<ImageView>(R.id.imgLogoShop).setImageDrawable(resources.getDrawable(imageResource))
                    findViewById<ImageView>(R.id.imgLogoShop).setBackgroundResource(R.color.colorTextField)
                } else {
                    val result = Utility.checkPermission(this@AddLocationActivity)
                    if (items[which] == "ภาพถ่าย") {
                        if (result) {
                            cameraIntent()
                        }
                    } else if (items[which] == "เลือกจากแกลเลอรี") {
                        if (result) {
                            galleryIntent()
                        }
                    } else if (items[which] == "ยกเลิก") {
                        dialog.dismiss()
                    }
                }
            });
        } else {
            // Other categories have no built-in logos, so only the camera, gallery and cancel
            // items are offered.
            items.add("เลือกจากแกลเลอรี")
            items.add("ภาพถ่าย")
            items.add("ยกเลิก")
            builderSingle.setItems(items.toTypedArray(),
                    DialogInterface.OnClickListener { dialog, which ->
                val result = Utility.checkPermission(this@AddLocationActivity)
                if (items[which] == "ภาพถ่าย") {
                    if (result) {
                        cameraIntent()
                    }
                } else if (items[which] == "เลือกจากแกลเลอรี") {
                    if (result) {
                        galleryIntent()
                    }
                } else if (items[which] == "ยกเลิก") {
                    dialog.dismiss()
                }
            });
        }
        builderSingle.show();
    }

    /**
     * Marks the next result as the cover. Covers offer only camera and gallery, so dataImgCover is
     * set only by an upload reply.
     */
    private fun actionTapCover() {
        TYPE_IMAGE = 1
        val items = arrayOf<CharSequence>("ภาพถ่าย", "เลือกจากแกลเลอรี", "ยกเลิก")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("เพิ่มรูปภาพ")
        // Items are matched by their text, so the order in the array above only affects how they
        // are shown.
        builder.setItems(items) { dialog, item ->
            val result = Utility.checkPermission(this@AddLocationActivity)

            if (items[item] == "ภาพถ่าย") {
                if (result)
                    cameraIntent()

            } else if (items[item] == "เลือกจากแกลเลอรี") {
                if (result)
                    galleryIntent()

            } else if (items[item] == "ยกเลิก") {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Lets the user pick any image through a chooser; the result comes back through
     * onActivityResult with SELECT_FILE.
     */
    private fun galleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE)
    }

    /**
     * The camera result arrives in onActivityResult with REQUEST_CAMERA and is handled by
     * onCaptureImageResult.
     */
    private fun cameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    /**
     * Takes the camera's bitmap, keeps a JPEG copy on external storage, shows it in the slot
     * TYPE_IMAGE names and uploads it.
     */
    private fun onCaptureImageResult(data: Intent) {
        // With no output file requested, the capture intent returns its picture as a small bitmap
        // in the "data" extra.
        val thumbnail = data.extras.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        // The file is named by the current time in milliseconds, e.g. 1500000000000.jpg, in the
        // root of external storage.
        val destination = File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis().toString() + ".jpg")

        // A failed write is only printed; the preview and the upload go ahead either way.
        try {
            destination.createNewFile()
            FileOutputStream(destination).use { it.write(bytes.toByteArray()) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // TYPE_IMAGE still holds the value set when the dialog opened, which decides whether the
        // logo or the cover view shows the picture.
        if (TYPE_IMAGE == 0) {
            findViewById<ImageView>(R.id.imgLogoShop).setImageBitmap(thumbnail)
            findViewById<ImageView>(R.id.imgLogoShop).setBackgroundResource(R.color.colorTextField)
        } else {
            findViewById<ImageView>(R.id.imgCoverShop).setImageBitmap(thumbnail)
            findViewById<ImageView>(R.id.imgCoverShop).setBackgroundResource(R.color.colorTextField)

        }
        // The server path for the image is only known once UploadImage finishes, so saving before
        // then sends the old or empty value for that slot.
        uploadImage(thumbnail)
    }

    /**
     * Loads the chosen content URI as a full bitmap through the content resolver, then shows and
     * uploads it the same way as a camera shot.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // An image that can't be read leaves the form as it was.
        if (bm == null) return
        if (TYPE_IMAGE == 0) {
            findViewById<ImageView>(R.id.imgLogoShop).setImageBitmap(bm)
            findViewById<ImageView>(R.id.imgLogoShop).setBackgroundResource(R.color.colorTextField)
        } else {
            findViewById<ImageView>(R.id.imgCoverShop).setImageBitmap(bm)
            findViewById<ImageView>(R.id.imgCoverShop).setBackgroundResource(R.color.colorTextField)

        }
        // Same upload path as the camera; the reply fills dataImgLogo or dataImgCover depending on
        // TYPE_IMAGE.
        uploadImage(bm)
    }

    /**
     * Each call starts a new task, and its reply is stored according to TYPE_IMAGE at the moment
     * it finishes.
     */
    private fun uploadImage(img: Bitmap) {
        UploadImage(img).execute()
    }

    /**
     * Runs only when validate passes, then assembles every field into one query string and hands
     * it to CreateLocationService.
     */
    private fun actionCreateLocation() {
        if (validate()) {
            // The owner id comes from the user saved in preferences, not from the place being
            // edited.
            val userID = dataUser.getInt("id")
            val shopName = findViewById<EditText>(R.id.tfShopName).text.toString()
            val shopTime = findViewById<EditText>(R.id.tfOperateTime).text.toString()
            val shopAddress = findViewById<EditText>(R.id.tfShopAddress).text.toString()
            val shopType = (dataShopType.get(indexShopType) as JSONObject).getString("type")
            // Safe indexing relies on validate having rejected indexProvince of -1.
            val shopProvince = (dataProvince.get(indexProvince) as JSONObject).getString("name")
            val shopDetail = findViewById<EditText>(R.id.tfShopDetail).text.toString()
            val pathLogo: String
            if (dataLocation.length() != 0 && dataImgLogo.length() == 0) {
                pathLogo = if (dataLocation.isNull("logo")) "" else dataLocation.getString("logo")
            } else if (dataImgLogo.length() == 0) {
                pathLogo = ""
            } else if (dataImgLogo.isNull("path")) {
                pathLogo = "@drawable/" + dataImgLogo.optString("file", dataImgLogo.getString("type").toLowerCase())
            } else {
                pathLogo = dataImgLogo.getString("path")
            }
            // Same rules as the logo but without the built-in case, because only uploads set
            // dataImgCover.
            val pathCover: String
            if (dataLocation.length() != 0 && dataImgCover.length() == 0) {
                pathCover = if (dataLocation.isNull("cover")) "" else dataLocation.getString("cover")
            } else if (dataImgCover.length() == 0) {
                pathCover = ""
            } else {
                pathCover = dataImgCover.getString("path")
            }
            // Both endpoints take the same parameters except the first: a new place sends owner,
            // an edit sends the place's id.
            val url: String
            // Free text goes through encodingURL, while type and the coordinates are inserted as
            // they are, e.g. latitude 13.75 appears as "latitude=13.75".
            if (dataLocation.length() == 0) {
                url = "${host}/place/create?owner=${userID}" +
                        "&name=${encodingURL(shopName)}" +
                        "&type=${shopType}&operate_time=${encodingURL(shopTime)}" +
                        "&logo=${encodingURL(pathLogo)}&cover=${encodingURL(pathCover)}" +
                        "&province=${encodingURL(shopProvince)}" +
                        "&address=${encodingURL(shopAddress)}" +
                        "&detail=${encodingURL(shopDetail)}" +
                        "&latitude=${latitude}&longitude=${longitude}"
            } else {
                // The id of the place being edited; the update call sends it in place of owner.
                val id: Int = dataLocation.getInt("id")
                url = "${host}/place/update?id=${id}" +
                        "&name=${encodingURL(shopName)}" +
                        "&type=${shopType}&operate_time=${encodingURL(shopTime)}" +
                        "&logo=${encodingURL(pathLogo)}&cover=${encodingURL(pathCover)}" +
                        "&province=${encodingURL(shopProvince)}" +
                        "&address=${encodingURL(shopAddress)}" +
                        "&detail=${encodingURL(shopDetail)}" +
                        "&latitude=${latitude}&longitude=${longitude}"
            }

            Log.d("url create location ", url)
            // The request is sent by CreateLocationService, which receives this activity along
            // with the URL.
            CreateLocationService(this@AddLocationActivity, url).execute()
        }
    }

    /**
     * Uses form encoding in UTF-8, so spaces become "+" and non-ASCII text becomes %XX bytes, e.g.
     * "Open 24h" gives "Open+24h".
     */
    private fun encodingURL(str: String): String {
        return URLEncoder.encode(str, "utf-8")
    }

    /**
     * Every check runs even after one fails, so all empty fields get their error marks at once,
     * and fields that are now filled have old marks cleared.
     */
    private fun validate(): Boolean {
        var valid = true
        val shopName = findViewById<EditText>(R.id.tfShopName).text.toString()
        val shopTime = findViewById<EditText>(R.id.tfOperateTime).text.toString()
        val shopAddress = findViewById<EditText>(R.id.tfShopAddress).text.toString()


        // Only an empty string fails; text made only of spaces counts as filled.
        if (shopName.length == 0) {
            findViewById<EditText>(R.id.tfShopName).error = "กรอกชื่อสถานที่"
            valid = false
        } else {
            findViewById<EditText>(R.id.tfShopName).error = null
        }
        if (shopTime.length == 0) {
            findViewById<EditText>(R.id.tfOperateTime).error = "กรอกเวลาทำการ"
            valid = false
        } else {
            findViewById<EditText>(R.id.tfOperateTime).error = null
        }
        if (shopAddress.length == 0) {
            findViewById<EditText>(R.id.tfShopAddress).error = "กรอกที่อยู่"
            valid = false
        } else {
            findViewById<EditText>(R.id.tfShopAddress).error = null
        }
        // The province label is a TextView, so its error icon shows on the label that opens the
        // province dialog.
        if (indexProvince == -1) {
            findViewById<TextView>(R.id.lbProvinceShop).error = "เลือกจังหวัด"
            valid = false
        } else {
            findViewById<TextView>(R.id.lbProvinceShop).error = null
        }
        // A pin comes from the device's fix, a tap on the map or the place being edited.
        if (locationCurr == null && latitude == 0.0 && longitude == 0.0) {
            Toast.makeText(this@AddLocationActivity, "เลือกตำแหน่งบนแผนที่", Toast.LENGTH_LONG).show()
            valid = false
        }
        return valid
    }


    /**
     * Background upload of one bitmap as Base64 JPEG. The bitmap comes from the constructor, so
     * execute() is called with no arguments and the vararg parameter is ignored.
     */
    private inner class UploadImage(internal var bmImage: Bitmap) : AsyncTask<Bitmap, Void, String>() {

        /**
         * One handler per task, used once in doInBackground.
         */
        var rh = RequestHandler()

        override fun onPreExecute() {
            super.onPreExecute()
            hud.show()
        }

        /**
         * Runs off the main thread and returns the raw reply text for onPostExecute to parse.
         */
        override fun doInBackground(vararg params: Bitmap): String {
            val uploadImage = getStringImage(bmImage)
            val data = HashMap<String, String>()
            data.put("image", uploadImage)
            // Uploads are tagged with the signed-in user's id, the same owner sent when a place is
            // created.
            data.put("owner", dataUser.getInt("id").toString())
            data.put("ext", "JPEG")
            val strURL = String.format("%s/upload/imagebase64", host)
            // The form fields are image, owner and ext, posted to host + "/upload/imagebase64".
            return rh.sendPostRequest(strURL, data)
        }

        /**
         * Runs on the main thread. It hides the indicator and either stores the reply's data for
         * the slot in TYPE_IMAGE or shows the server's error text.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            hud.dismiss()
            val jObject = backendReply(result)
            // On success the data object replaces the earlier choice for that slot, and
            // actionCreateLocation reads its "path".
            if (jObject.getBoolean("success")) {
                if (TYPE_IMAGE == 0) {
                    dataImgLogo = jObject.getJSONObject("data")
                } else {
                    dataImgCover = jObject.getJSONObject("data")
                }
            } else {
                // Error text comes from "desc" when data is empty; otherwise every message of
                // every key is joined with no separator.
                var message = ""
                // A data value whose text is two characters, such as "{}" or "[]", is treated as
                // empty.
                if (jObject.get("data").toString().length == 2) {
                    message = jObject.getString("desc")
                } else {
                    // Data is expected to map each key to an array of strings, e.g.
                    // {"image":["a","b"]} gives the message "ab".
                    val dataErr = jObject.getJSONObject("data")
                    val iter = dataErr.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        val jArray = dataErr.getJSONArray(key)
                        for (i in 0..jArray.length() - 1) {
                            message += jArray.getString(i)
                        }
                    }
                }
                Toast.makeText(this@AddLocationActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Compresses at quality 100 into memory and returns the bytes as Base64 text for the
         * "image" field.
         */
        fun getStringImage(bmp: Bitmap): String {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val imageBytes = baos.toByteArray()
            // Base64.DEFAULT splits the output into lines; the server receives the text exactly as
            // produced here.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT)
        }
    }

    /**
     * Loads a remote image for setDataToView and puts it into the given view when done.
     */
    private inner class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Any failure, such as a bad URL or network error, is logged and gives null rather than an
         * exception.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = java.net.URL(urldisplay).openStream()
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * A null result clears the view's image, while the background colour set earlier stays.
         */
        override fun onPostExecute(result: Bitmap?) {
            bmImage.setImageBitmap(result)
        }
    }

}
