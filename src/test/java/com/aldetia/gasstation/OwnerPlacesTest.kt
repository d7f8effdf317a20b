/*
 * Drives the owner's place screens end to end under Robolectric against the test backend: a
 * logged-in user adds a place from the home button or the drawer, picks type, logo, cover and
 * position, then lists, opens, edits and deletes their places and sees the backend's refusals.
 * Helpers log in through shared preferences, prepare the device, start each activity from the
 * intent the previous screen fired, and tap dialogs, popup menus and the map. Each test checks the
 * stored place through the backend's own endpoints rather than through the app. Network failures
 * come from pointing the HTTP proxy port at a socket that is silent or closed.
 */
package com.aldetia.gasstation

import android.Manifest.permission.*
import android.app.Activity
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.support.design.widget.NavigationView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.PlayServicesDevice
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OwnerPlacesTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs a new user in as LoginActivity does (or [user] as given); answers the id. */
    private fun login(user: JSONObject? = null): Int {
        // A random eight-character part keeps each new e-mail distinct between tests; password and
        // confirmation match.
        val u = user ?: TestBackend.call("/user/create?email=o${UUID.randomUUID().toString().take(8)}@mail.example" +
                "&password=1234&password_confirmation=1234").getJSONObject("data")
        // commit() writes synchronously, so the login is stored before any activity reads the
        // setting prefs.
        app.getSharedPreferences("setting", 0).edit().putString("user", Gson().toJson(u)).putBoolean("isLogin", true).commit()
        return u.getInt("id")
    }

    /** Grants the location and storage permissions and, with [fix], sets the device's position. */
    private fun device(fix: Boolean = true) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // With fix false the device has permissions but no position, which the form test relies
        // on.
        if (fix) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location("gps").apply { latitude = 13.75; longitude = 100.5; time = System.currentTimeMillis() })
    }

    private fun home(fix: Boolean = true) = homeCtl(fix).get()
    private fun homeCtl(fix: Boolean = true): ActivityController<HomeActivity> {
        // device runs before setup, so permissions and the fix are in place when the home activity
        // is created.
        device(fix)
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    private fun addFromHome(fix: Boolean = true) = home(fix).let { it.click(R.id.addLocationActionButton); next(it, AddLocationActivity::class.java) }

    /** Opens "My Location" from the drawer and waits for [rows] rows. */
    private fun myLocations(home: HomeActivity, rows: Int = 1): ListView {
        // performIdentifierAction runs the drawer item as if it had been chosen, without opening
        // the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_owner, 0)
        waitUntil { home.findViewById<ListView>(R.id.listViewMyLocation)?.childCount == rows }
        return home.findViewById(R.id.listViewMyLocation)
    }

    private fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        // nextStartedActivity takes the intent off Robolectric's list of started activities, so
        // each call sees the next one; the activity is built from that intent so its extras reach
        // the new screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { waitUntil { true } }
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks item [i] of the list dialog shown last. */
    private fun pick(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, i, 0) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Null when the latest dialog is not an AlertDialog or has been dismissed.
     */
    private fun shownAlert() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun fill(add: AddLocationActivity, name: String) {
        add.type(R.id.tfShopName, name); add.type(R.id.tfOperateTime, "06:00-22:00"); add.type(R.id.tfShopAddress, "1 Road")
        add.type(R.id.tfShopDetail, "Open daily")
        // The province is chosen from a list dialog, so it is picked by position rather than
        // typed.
        add.click(R.id.lbProvinceShop); pick(2)
    }

    /** Fills the form's text fields and province, and submits; waits for the answer dialog. */
    private fun submit(add: AddLocationActivity, name: String): AlertDialog {
        fill(add, name)
        // The dialog on screen before the click is kept so the wait ends only on a new alert,
        // compared by identity; otherwise an earlier answer dialog still showing would end it at
        // once.
        val before = ShadowDialog.getLatestDialog()
        add.click(R.id.btnCreateLocation)
        waitUntil { shownAlert().let { it != null && it !== before } }
        return dialog()
    }

    /** Centres the form's map on [at] and taps it there; answers the map. */
    private fun tapMap(add: AddLocationActivity, at: LatLng): GoogleMap {
        val map = add.supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        var gmap: GoogleMap? = null
        // The camera is moved to at first, so a tap on the map view lands on that point; gmap is
        // set only in the async callback, hence the wait.
        map.getMapAsync { gmap = it; it.moveCamera(CameraUpdateFactory.newLatLngZoom(at, 14f)) }
        waitUntil { gmap != null }
        (map.view as ViewGroup).getChildAt(0).performClick()
        return gmap!!
    }

    private fun photo(): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /** Hands [data] back to the camera or gallery request just started; waits for the upload. */
    private fun photoResult(add: Activity, data: Intent) {
        // The pending startActivityForResult is answered with RESULT_OK and data, as the camera or
        // gallery would.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        // A dialog must already have been shown here, or getLatestDialog is null.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /** Taps a row's menu button and the popup menu's item [id]. */
    private fun menu(row: View, id: Int) {
        row.findViewById<View>(R.id.btnMenuLocation).performClick()
        var v = shadowOf(app).latestPopupWindow.contentView
        // The popup's list sits under its content view and is reached by following first children
        // only.
        while (v !is ListView) v = (v as ViewGroup).getChildAt(0)
        // The position is looked up by menu item id, so the menu's order doesn't matter; first
        // throws if no item has that id.
        v.performItemClick(null, (0 until v.adapter.count).first { (v.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    }

    /**
     * Creates a place straight on the backend with fixed values that later tests compare against,
     * such as type wash, cover upload/c.jpeg and position 13.7, 100.4.
     */
    private fun seed(owner: Int, name: String) = TestBackend.call("/place/create?owner=$owner&name=" + enc(name) +
            "&type=wash&operate_time=8-17&logo=" + enc("@drawable/shell_logo") + "&cover=upload%2Fc.jpeg&province=" +
            enc("ตราด") + "&address=2+Road&latitude=13.7&longitude=100.4").getJSONObject("data")

    /**
     * URL-encodes in UTF-8, so Thai text, @ and / survive the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun places(owner: Int) = TestBackend.call("/place/getbyowner?owner=$owner").getJSONArray("data")

    @Test
    fun addLocationFromHomeButton() {
        val owner = login()
        val add = addFromHome()
        add.click(R.id.lbShopType); pick(4)               // ATM
        add.click(R.id.imgLogoShop); pick(1)              // KBANK
        add.click(R.id.imgCoverShop); pick(1)             // from the gallery
        val uri = Uri.parse("content://media/photo1")
        // An 8x8 PNG is registered as the content behind the uri, so the app can open it like a
        // gallery image.
        val png = ByteArrayOutputStream().also { photo().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStream(uri, png.inputStream())
        photoResult(add, Intent().setData(uri))
        val d = submit(add, "Bank A")
        assertEquals("เพิ่มสถานที่สำเร็จ", d.message())
        d.getButton(BUTTON_POSITIVE).performClick(); waitUntil { true }
        // After the success alert is confirmed, the add screen finishes.
        assertTrue(add.isFinishing)
        val p = places(owner).getJSONObject(0)
        // Latitude and longitude are the device fix 13.75, 100.5 set by device(), since no pin was
        // tapped.
        assertEquals(listOf("Bank A", "atm", "06:00-22:00", "@drawable/kbank", "นนทบุรี", "1 Road", "Open daily", 13.75, 100.5),
                listOf("name", "type", "operate_time", "logo", "province", "address", "detail", "latitude", "longitude").map { p.get(it) })
        // The gallery image is stored as an uploaded file named upload/ plus digits plus .jpeg.
        assertTrue(p.getString("cover").matches(Regex("upload/\\d+\\.jpeg")))
    }

    @Test
    fun addLocationFromDrawerWithMapTap() {
        val owner = login()
        val home = home()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_add, 0)
        val add = next(home, AddLocationActivity::class.java)
        add.click(R.id.imgLogoShop); pick(7)              // camera: brands, gallery, camera, cancel
        photoResult(add, Intent().putExtra("data", photo()))
        val gmap = tapMap(add, LatLng(14.0, 100.6))
        // The tap leaves exactly one marker, at the tapped point.
        assertEquals(listOf(LatLng(14.0, 100.6)), gmap.markers.map { it.position })
        assertEquals("เพิ่มสถานที่สำเร็จ", submit(add, "Gas B").message())
        val p = places(owner).getJSONObject(0)
        // No cover was picked, so cover is JSON null; the tapped 14.0, 100.6 replaces the fix's
        // 13.75, 100.5.
        assertEquals(listOf("gas", 14.0, 100.6, JSONObject.NULL), listOf("type", "latitude", "longitude", "cover").map { p.get(it) })
        assertTrue(p.getString("logo").matches(Regex("upload/\\d+\\.jpeg")))
    }

    @Test
    fun myLocationsListOpenEditDelete() {
        val owner = login()
        seed(owner, "Shop C")
        // The controller is kept so the home screen can be paused and resumed later.
        val ctl = homeCtl()
        val home = ctl.get()
        val list = myLocations(home)
        assertEquals("Shop C", list.getChildAt(0).findViewById<TextView>(R.id.lbNameLocatioin).text.toString())
        list.getChildAt(0).performClick()
        assertEquals("Shop C", next(home, DetailPlaceActivity::class.java).text(R.id.lbNameDetail))

        menu(list.getChildAt(0), R.id.menu_location_edit)
        val edit = next(home, AddLocationActivity::class.java)
        assertEquals("Shop C", edit.text(R.id.tfShopName))
        val d = submit(edit, "Shop D")
        assertEquals("แก้ไขข้อมูลสำเร็จ", d.message())
        d.getButton(BUTTON_POSITIVE).performClick(); waitUntil { true }
        // Unlike adding, a successful edit leaves the form open.
        assertFalse(edit.isFinishing)
        // Pausing and resuming home must reload the list so the row shows the new name.
        ctl.pause().resume()
        waitUntil { list.getChildAt(0)?.findViewById<TextView>(R.id.lbNameLocatioin)?.text == "Shop D" }

        menu(list.getChildAt(0), R.id.menu_location_delete)
        assertEquals("ยืนยันการลบ Shop D", dialog().message())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // The row goes only after the delete is confirmed, and the backend then lists no place for
        // the owner.
        waitUntil { list.childCount == 0 }
        assertEquals(0, places(owner).length())
    }

    @Test
    fun formChecksNameHoursAddressProvinceAndFix() {
        val owner = login()
        // fix = false: permissions are granted but there is no location, so the form has no
        // position.
        val add = addFromHome(fix = false)
        add.click(R.id.btnCreateLocation)
        val fields = listOf(R.id.tfShopName, R.id.tfOperateTime, R.id.tfShopAddress, R.id.lbProvinceShop)
        // Each required field carries its own error text, while the missing position is reported
        // by toast.
        assertEquals(listOf("กรอกชื่อสถานที่", "กรอกเวลาทำการ", "กรอกที่อยู่", "เลือกจังหวัด"),
                fields.map { add.findViewById<TextView>(it).error?.toString() })
        assertEquals("เลือกตำแหน่งบนแผนที่", ShadowToast.getTextOfLatestToast())
        fill(add, "No Fix")                                // all filled in, but the device has no fix
        add.click(R.id.btnCreateLocation); waitUntil { true }
        // With every field filled the errors clear, but the missing position still blocks the
        // submit: a second toast, no dialog and nothing stored.
        assertEquals(listOf(null, null, null, null), fields.map { add.findViewById<TextView>(it).error })
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, places(owner).length())
        tapMap(add, LatLng(14.0, 100.6))                   // a pin tapped on the map stands in for the fix
        assertEquals("เพิ่มสถานที่สำเร็จ", submit(add, "Tapped").message())
        // Latitude 14.0 is the tapped point, not a device fix.
        assertEquals(14.0, places(owner).getJSONObject(0).getDouble("latitude"), 0.0)
    }

    @Test
    fun locationSettingsSolvedIsNoGalleryPick() {
        login()
        device()
        // A connection failure with a resolution makes the form launch it as an intent sender,
        // which the wait watches for.
        PlayServicesDevice.failNextConnect(ConnectionResult(2, PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)))
        val add = Robolectric.buildActivity(AddLocationActivity::class.java).setup().get()
        waitUntil { shadowOf(add).lastIntentSenderRequest != null }
        val cover = add.findViewById<ImageView>(R.id.imgCoverShop).drawable
        // The settings request's code is answered with RESULT_OK; the cover drawable must stay the
        // same object, so that result is not taken for a gallery pick.
        add.onActivityResult(shadowOf(add).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, Intent())   // settings solved
        assertSame(cover, add.findViewById<ImageView>(R.id.imgCoverShop).drawable)
    }

    @Test
    fun uploadRefusalShowsTheBackendReason() {
        // Id 99999 is unknown to the backend, so both the upload and the create are refused.
        login(JSONObject("{\"id\": 99999, \"email\": \"ghost@mail.example\"}"))   // an owner the backend lacks
        val add = addFromHome()
        add.click(R.id.imgCoverShop); pick(0)             // camera
        photoResult(add, Intent().putExtra("data", photo()))
        // The backend's reason shows as a toast after the upload and again in the answer dialog
        // after submit.
        assertEquals("The selected owner is invalid.", ShadowToast.getTextOfLatestToast())
        assertEquals("The selected owner is invalid.", submit(add, "Ghost").message())
    }

    @Test
    fun editKeepsImagesAndPinUntilReplaced() {
        val owner = login()
        device()
        // The place extra carries the seeded place as JSON and opens the form on it.
        val intent = Intent(app, AddLocationActivity::class.java).putExtra("place", Gson().toJson(seed(owner, "Shop E")))
        val edit = Robolectric.buildActivity(AddLocationActivity::class.java, intent).setup().get()
        val keys = listOf("type", "logo", "cover", "latitude", "longitude")
        // Submitting without changes keeps type, logo, cover and position as seeded.
        submit(edit, "Shop E")
        assertEquals(listOf("wash", "@drawable/shell_logo", "upload/c.jpeg", 13.7, 100.4), places(owner).getJSONObject(0).let { p -> keys.map { p.get(it) } })
        edit.click(R.id.lbShopType); pick(0)              // gas
        edit.click(R.id.imgLogoShop); pick(0)             // PTT
        submit(edit, "Shop E")
        // Only type and logo changed; cover and pin stay as they were.
        assertEquals(listOf("gas", "@drawable/ptt_logo", "upload/c.jpeg", 13.7, 100.4), places(owner).getJSONObject(0).let { p -> keys.map { p.get(it) } })
    }

    @Test
    fun goneLocationRefusedOnUpdateAndDelete() {
        val owner = login()
        val id = seed(owner, "Shop F").getInt("id")
        val home = home()
        val list = myLocations(home)
        // The place is removed on the backend while the list still shows its row.
        TestBackend.call("/place/delete?id=$id")           // removed meanwhile
        menu(list.getChildAt(0), R.id.menu_location_edit)
        val edit = next(home, AddLocationActivity::class.java)
        val d = submit(edit, "Shop G")
        assertEquals("Place not found.", d.message())
        d.getButton(BUTTON_POSITIVE).performClick(); waitUntil { true }
        // A refused update leaves the form open.
        assertFalse(edit.isFinishing)
        menu(list.getChildAt(0), R.id.menu_location_delete)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitUntil { shownAlert()?.message() == "Place not found." }
        // The refused delete keeps the row in the list.
        assertEquals(1, list.childCount)
    }

    @Test
    fun recycledRowDropsTheLogoOfItsLastPlace() {
        val owner = login()
        val logo = TestBackend.upload(owner)
        // One place gets an uploaded logo and the other an empty logo.
        for (l in listOf(logo, "")) TestBackend.call("/place/create?owner=$owner&name=P&type=gas&operate_time=8&logo=" + enc(l) +
                "&province=x&address=y&latitude=13.7&longitude=100.4")
        val list = myLocations(home(), rows = 2)
        val image = list.getChildAt(0).findViewById<ImageView>(R.id.imgLogoLocation)
        waitUntil { image.drawable != null }
        // getView for position 1 with row 0 as convertView reuses the same row and ImageView; the
        // logo drawn for the first place must be cleared, not left behind.
        list.adapter.getView(1, list.getChildAt(0), list)   // the row reused for the place without a logo
        assertNull(image.drawable)
    }

    @Test
    fun leavingMyLocationsBeforeTheAnswerShowsNothing() {
        login()
        val home = home()
        // The current proxy port is kept so finally can restore it.
        val port = System.getProperty("http.proxyPort")
        try {
            // ServerSocket(0) binds a free port; nothing reads from it or answers, so the request
            // hangs until the socket closes.
            ServerSocket(0).use { silent ->                    // takes the request and never answers
                System.setProperty("http.proxyPort", "${silent.localPort}")
                home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_owner, 0)
                waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                // Home is shown again while the request is still pending.
                home.changeFragmentToHome(); waitUntil { true }
            }                                                   // closed: the request fails
            // Closing the socket fails the request; the last dialog closing shows the failure was
            // handled.
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            System.setProperty("http.proxyPort", port)
        }
        // The failure arrives after leaving the list, so no alert may show.
        assertNull(shownAlert())
    }

    @Test
    fun myLocationsLoadErrorReloadsAndNeedsLogin() {
        val owner = login()
        seed(owner, "Shop H")
        val ctl = homeCtl()
        val port = System.getProperty("http.proxyPort")
        // The port is bound and freed at once, so nothing listens there and connections fail.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())   // backend unreachable
        try {
            // rows = 0 since nothing can load; the error alert is awaited instead.
            myLocations(ctl.get(), rows = 0)
            waitUntil { shownAlert() != null }
        } finally {
            System.setProperty("http.proxyPort", port)
        }
        assertTrue(dialog().message().startsWith("Error"))
        // With the port restored, the reload brings back the seeded place.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // reload
        waitUntil { ctl.get().findViewById<ListView>(R.id.listViewMyLocation).childCount == 1 }
        // After logging out, resuming home shows no list view.
        app.getSharedPreferences("setting", 0).edit().putBoolean("isLogin", false).commit()
        ctl.pause().resume(); waitUntil { true }
        assertNull(ctl.get().findViewById<ListView>(R.id.listViewMyLocation))
    }
}
