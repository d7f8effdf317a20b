/*
 * Exercises the place screens reached from HomeActivity in Robolectric: drawer and back handling,
 * the finder list, the detail page, the search map and the travel route. Places are seeded on the
 * stub backend with a per-instance uid appended to their names, at distances measured north of a
 * simulated position. This lets assertions pick out their own rows among everything other tests
 * left behind. Helpers read views, walk view trees, obtain GoogleMap instances through
 * getMapAsync, and poll until asynchronous loads appear.
 */
package com.aldetia.gasstation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.support.design.internal.NavigationMenuItemView
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Finding places, run from HomeActivity against the stub backend. Each test seeds its own region. */
@RunWith(RobolectricTestRunner::class)
class FindingPlacesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base-36 nanoTime, appended to place names and the owner's address so rows and accounts
     * belong to one test instance.
     */
    private val uid = System.nanoTime().toString(36)
    /**
     * Touching TestBackend.server initialises the stub backend before any activity is built.
     */
    init { TestBackend.server }

    /**
     * Creates the account that owns seeded places; its address is unique per test instance.
     */
    private fun owner() = TestBackend.call("/user/create?email=fp$uid@x.example&password=pass&password_confirmation=pass").getJSONObject("data")

    /** Seeds a place [km] north of ([lat], [lng]); [more] adds query fields. */
    private fun seed(o: JSONObject, type: String, name: String, lat: Double, lng: Double, km: Double = 0.0, more: String = "") =
        TestBackend.call("/place/create?owner=${o.getInt("id")}&name=$name$uid&type=${URLEncoder.encode(type, "UTF-8")}" +
            "&latitude=${lat + km / 111.2}&longitude=$lng&province=Prov$more").getJSONObject("data")

    /**
     * Grants location and feeds the system LocationManager one current GPS location, as a device
     * would.
     */
    private fun fix(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val l = Location("gps").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    /**
     * Clicks the view and answers the intent it started.
     */
    private fun tap(a: Activity, id: Int): Intent { a.findViewById<View>(id).performClick(); return shadowOf(a).nextStartedActivity }
    private fun <T : Activity> open(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).setup().get()
    /**
     * Opens the detail screen the way the finder does, with the place as Gson JSON under "place".
     */
    private fun detail(place: JSONObject) = open(DetailPlaceActivity::class.java,
        Intent(app, DetailPlaceActivity::class.java).putExtra("place", Gson().toJson(place)))
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * Depth-first list of g and all its descendants, with g first. Used to find views that have no
     * id.
     */
    private fun views(g: View): List<View> = listOf(g) + ((g as? ViewGroup)?.let { v -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) } } ?: listOf())
    /**
     * Works for both support and platform map fragments. getMapAsync answers through a callback,
     * so the test polls until it has run.
     */
    private fun mapIn(f: Any): GoogleMap {
        var m: GoogleMap? = null
        if (f is SupportMapFragment) f.getMapAsync { m = it } else (f as MapFragment).getMapAsync { m = it }
        waitUntil { m != null }
        return m!!
    }
    /** Draws two frames a second apart: the host draws none, and the drawer slides on frames. */
    private fun frames(a: Activity) = repeat(2) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); a.window.decorView.draw(Canvas()) }
    /**
     * Waits for the adapter to fill, then idles the main looper so the ListView lays out its rows.
     * Only laid-out rows are returned.
     */
    private fun rows(find: Activity): List<View> {
        val list = find.findViewById<ListView>(R.id.listViewResultPlace)
        waitUntil { list.adapter.count > 0 }
        ShadowLooper.idleMainLooper()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    /**
     * Drawables inflated from one resource share a constant state, so equal states mean the view
     * shows that resource.
     */
    private fun shows(v: ImageView, res: Int) = v.drawable.constantState == v.resources.getDrawable(res, null).constantState
    /** Taps the drawer row titled [t]. */
    private fun drawerItem(home: Activity, t: String) {
        // Exactly one drawer row must carry the title. Idling afterwards lets the fragment change
        // run.
        views(home.findViewById(R.id.nav_view)).single { it is NavigationMenuItemView && it.itemData.title == t }.performClick()
        ShadowLooper.idleMainLooper()
    }
    /** Uploads a 1x1 PNG and answers its path. */
    private fun upload(o: JSONObject) = TestBackend.upload(o.getInt("id"))
    /**
     * Gas pages get a green-cyan background with an orange Go button; every other type gets
     * orange-brown with green. The detail map holds one marker with the type's pin.
     */
    private fun assertGasLook(d: Activity, type: String) {
        val gas = type == "gas"
        assertEquals(d.resources.getColor(if (gas) R.color.colorGreenCyan else R.color.colorOrangeBrown, null), (d.findViewById<View>(R.id.bgGoView).background as ColorDrawable).color)
        assertEquals(d.resources.getDrawable(if (gas) R.drawable.button_radius_orange else R.drawable.button_radius_green, null).constantState, d.findViewById<View>(R.id.btnGoDetail).background.constantState)
        val pin = mapOf("gas" to R.mipmap.ic_pin_gas, "atm" to R.mipmap.ic_pin_atm, "lng/cng" to R.mipmap.ic_pin_lng, "wash" to R.mipmap.ic_pin_wash, "service" to R.mipmap.ic_pin_service)[type]
        val map = mapIn((d as DetailPlaceActivity).supportFragmentManager.findFragmentById(R.id.mapDetailFragment)!!)
        assertEquals(listOf(pin), map.markers.map { it.icon.resourceId })
    }
    /**
     * Stores an owner as logged in, the way the login screens do; commit writes at once.
     */
    private fun login() {
        val user = Gson().toJson(owner())
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("user", user).putBoolean("isLogin", true).commit()
    }

    @Test
    fun launchShowsDrawerAsksLocationAndBackClosesReturnsThenExits() {
        val home = home()
        // A fresh launch asks for both location permissions, in this order.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        // Answers request code 1 with both permissions granted (0 is PERMISSION_GRANTED).
        home.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(0, 0))
        val nav = home.findViewById<NavigationView>(R.id.nav_view)
        assertEquals(listOf("Home", "Related Places", "Search", "My Location", "Add"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toolbar's first ImageButton is the drawer toggle, and the drawer slides only as
        // frames are drawn.
        views(home.findViewById(R.id.toolbar)).first { it is ImageButton }.performClick()
        frames(home)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back first closes an open drawer.
        home.onBackPressed()
        frames(home)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        drawerItem(home, "Related Places")
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainFragment) is RelatePlaceFragment)
        // Back from another section returns to HomeFragment, checks Home again and restores the
        // title.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainFragment) is HomeFragment)
        assertTrue(nav.menu.findItem(R.id.nav_home).isChecked)
        assertEquals("Gas Station", home.title)
        // At home, the first Back only shows a toast, and a second Back within 2000 ms exits.
        // After 2001 ms that window has passed, so the next Back toasts again and the one right
        // after finishes.
        home.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeTilesOpenAddOilFinderAndRelatedPlaces() {
        val home = home()
        // While logged out, the add button leads to MainActivity; after login it leads to
        // AddLocationActivity, as the last test shows.
        assertEquals(MainActivity::class.java.name, tap(home, R.id.addLocationActionButton).component!!.className)
        assertEquals(OilPriceActivity::class.java.name, tap(home, R.id.imgOilPrice).component!!.className)
        val find = tap(home, R.id.imgFindPlace)
        // The place tile opens the finder for type "gas".
        assertEquals(FindPlaceActivity::class.java.name to "gas", find.component!!.className to find.getStringExtra("type"))
        // The related-places tile swaps the fragment in place rather than starting an activity.
        home.findViewById<View>(R.id.imgRelatePlace).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainFragment) is RelatePlaceFragment)
        assertEquals("Related Places", home.title)
        assertTrue(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_place).isChecked)
    }

    @Test
    fun relatedPlaceTilesOpenTheFinderByType() {
        val home = home()
        drawerItem(home, "Related Places")
        // Each tile starts the finder with its own type extra.
        val types = listOf(R.id.imgFindCarwash, R.id.imgFindCarservice, R.id.imgFindLNG, R.id.imgFindATM).map {
            tap(home, it).also { i -> assertEquals(FindPlaceActivity::class.java.name, i.component!!.className) }.getStringExtra("type")
        }
        assertEquals(listOf("wash", "service", "lng/cng", "atm"), types)
    }

    @Test
    fun oilPricePageLoadsAndUpCloses() {
        val oil = open(OilPriceActivity::class.java, tap(home(), R.id.imgOilPrice))
        // The price page loads one fixed address in the WebView, and the toolbar's home item
        // finishes the activity.
        assertEquals("http://27.254.37.81/epposite/templates/eppo_v15_mixed/eppo_oil/eppo_oil_gen.php",
            shadowOf(oil.findViewById<WebView>(R.id.webOilPrice)).lastLoadedUrl)
        shadowOf(oil).clickMenuItem(android.R.id.home)
        assertTrue(oil.isFinishing)
    }

    @Test
    fun finderListsGasWithin5kmNearestFirstAndTapOpensDetail() {
        val o = owner()
        // seed turns kilometres into degrees of latitude with km/111.2, so 4.9 km adds about
        // 0.04406 degrees. Gas sits 5.1, 4.9 and 0.5 km north, plus a wash 0.2 km away. Only gas
        // within 5 km should be listed, nearest first.
        seed(o, "gas", "Far", 61.0, 24.0, 5.1)
        seed(o, "gas", "Mid", 61.0, 24.0, 4.9)
        seed(o, "gas", "Near", 61.0, 24.0, 0.5, "&logo=@drawable/ptt_logo")
        seed(o, "wash", "Wash", 61.0, 24.0, 0.2)
        fix(61.0, 24.0)
        val find = open(FindPlaceActivity::class.java, tap(home(), R.id.imgFindPlace))
        val rows = rows(find)
        assertEquals(listOf("Near$uid", "Mid$uid"), rows.map { text(it, R.id.lbPlaceName) })
        // Under a kilometre, the distance shows in metres with two decimals. Accepting 490 to 509
        // allows for the approximate 111.2 km per degree.
        assertTrue(text(rows[0], R.id.lbPlaceDistance).matches(Regex("(49\\d|50\\d)\\.\\d\\d m\\.")))
        // The 4.9 km place shows in kilometres.
        assertTrue(text(rows[1], R.id.lbPlaceDistance).matches(Regex("4\\.\\d\\d km\\.")))
        // A logo of the form "@drawable/..." resolves to the bundled drawable.
        assertTrue(shows(rows[0].findViewById(R.id.imgPlaceLogo), R.drawable.ptt_logo))
        rows[0].performClick()
        val started = shadowOf(find).nextStartedActivity
        assertEquals(DetailPlaceActivity::class.java.name, started.component!!.className)
        // The place travels as Gson JSON of a JSONObject, whose values sit under nameValuePairs.
        assertEquals("Near$uid", JSONObject(started.getStringExtra("place")).getJSONObject("nameValuePairs").getString("name"))
    }

    @Test
    fun detailShowsPlaceAndGoOpensDirectionsFromTheFix() {
        val o = owner()
        // "Road+1" is the query encoding of "Road 1", and cover is the path of an uploaded 1x1
        // PNG.
        val p = seed(o, "gas", "Shop", 61.0, 25.0, 2.5, "&operate_time=24h&address=Road+1&detail=Cafe&logo=@drawable/shell_logo&cover=${upload(o)}")
        fix(61.0, 25.0)
        val find = open(FindPlaceActivity::class.java, tap(home(), R.id.imgFindPlace))
        rows(find).single { text(it, R.id.lbPlaceName) == "Shop$uid" }.performClick()
        val d = open(DetailPlaceActivity::class.java, shadowOf(find).nextStartedActivity)
        assertEquals(listOf("Shop$uid", "Prov", "24h", "Road 1", "Cafe"),
            listOf(R.id.lbNameDetail, R.id.lbProvinceDetail, R.id.lbOperateTimeDetail, R.id.lbAddressDeatil, R.id.lbDescDetail).map { text(d, it) })
        assertTrue(text(d, R.id.lbDistanceDetail).matches(Regex("2\\.\\d\\d km\\.")))
        assertTrue(shows(d.findViewById(R.id.imgLogoDetail), R.drawable.shell_logo))
        // The cover downloads asynchronously, and its width of 1 matches the uploaded PNG.
        waitUntil { d.findViewById<ImageView>(R.id.imgCoverDetail).drawable != null }
        assertEquals(1, (d.findViewById<ImageView>(R.id.imgCoverDetail).drawable as BitmapDrawable).bitmap.width)
        assertGasLook(d, "gas")
        d.findViewById<View>(R.id.btnGoDetail).performClick()
        // Directions run from the simulated position to the place's stored coordinates.
        assertEquals("http://maps.google.com/maps?saddr=61.0,25.0&daddr=${p.getDouble("latitude")},25.0", shadowOf(d).nextStartedActivity.dataString)
    }

    @Test
    fun mapSearchPinsPlacesRoutesToAutocompleteAndOpensDetailFromInfoWindow() {
        val o = owner()
        val types = listOf("gas", "atm", "lng/cng", "wash", "service")
        // Place i sits 0.3*i km north, so the five types span 0 to 1.2 km.
        types.forEachIndexed { i, t -> seed(o, t, "Pin$i", 61.0, 27.0, 0.3 * i) }
        fix(61.0, 27.0)
        val home = home()
        drawerItem(home, "Search")
        val frag = home.supportFragmentManager.findFragmentById(R.id.frameMapSearchLayout) as SupportMapFragment
        val map = mapIn(frag)
        // Counting only uid-suffixed titles ignores places seeded by other tests.
        waitUntil { map.markers.count { it.title.endsWith(uid) } == 5 }
        assertEquals(listOf(R.mipmap.ic_pin_gas, R.mipmap.ic_pin_atm, R.mipmap.ic_pin_lng, R.mipmap.ic_pin_wash, R.mipmap.ic_pin_service),
            types.indices.map { i -> map.markers.single { it.title == "Pin$i$uid" }.icon.resourceId })
        // The camera starts on the position at zoom 14.
        assertEquals(LatLng(61.0, 27.0) to 14f, map.cameraPosition.target to map.cameraPosition.zoom)
        (home.fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as PlaceAutocompleteFragment).submit("61.1,27.2 Dest")
        ShadowLooper.idleMainLooper()
        // Submitting "61.1,27.2 Dest" pins Dest there and draws a route from the position.
        assertEquals(LatLng(61.1, 27.2), map.markers.single { it.title == "Dest" }.position)
        assertEquals(listOf(LatLng(61.0, 27.0), LatLng(61.1, 27.2)), map.polylines.single().points)
        // The camera centres between both ends: (61.0+61.1)/2 = 61.05 and (27.0+27.2)/2 = 27.1.
        assertEquals(61.05, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(27.1, map.cameraPosition.target.longitude, 1e-9)
        for (i in types.indices) {
            // Tapping a marker, found by its content description, opens its info window. Tapping
            // the title there opens that place's detail.
            views(frag.view!!).single { it is ImageView && it.contentDescription == "Pin$i$uid" }.performClick()
            views(frag.view!!).single { it is TextView && it.text == "Pin$i$uid" }.performClick()
            val place = JSONObject(shadowOf(home).nextStartedActivity.getStringExtra("place")).getJSONObject("nameValuePairs")
            assertEquals("Pin$i$uid" to types[i], place.getString("name") to place.getString("type"))
        }
        views(frag.view!!).single { it is ImageView && it.contentDescription == "Dest" }.performClick()
        views(frag.view!!).single { it is TextView && it.text == "Dest" }.performClick()
        assertNull(shadowOf(home).nextStartedActivity)   // the searched place is no place of the list
        // Go routes from the position to the searched destination.
        home.findViewById<View>(R.id.btnGoSearch).performClick()
        assertEquals("http://maps.google.com/maps?saddr=61.0,27.0&daddr=61.1,27.2", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun searchOpensAgainAfterBackToHome() {
        val home = home()
        drawerItem(home, "Search")
        // Leaving search and opening it again must give a working map, and the new search adds its
        // marker last.
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        drawerItem(home, "Search")
        val map = mapIn(home.supportFragmentManager.findFragmentById(R.id.frameMapSearchLayout)!!)
        (home.fragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as PlaceAutocompleteFragment).submit("61.2,27.0 Again")
        assertEquals("Again", map.markers.last().title)
    }

    @Test
    fun travelDrawsTheRouteBetweenItsTwoPointsWithEndMarkers() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The route's two ends are constant, so no location is simulated. Markers sit on both
        // ends, and the camera sits at their mid-latitude.
        val travel = open(TravelActivity::class.java, Intent(app, TravelActivity::class.java))
        val map = mapIn(travel.fragmentManager.findFragmentById(R.id.mapTravelFragment))
        waitUntil { map.polylines.isNotEmpty() }
        val ends = listOf(LatLng(37.7849569, -122.4068855), LatLng(37.7814432, -122.4460177))
        assertEquals(ends, map.polylines.single().points)
        assertEquals(ends, map.markers.map { it.position })
        assertEquals((ends[0].latitude + ends[1].latitude) / 2, map.cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun finderSaysNotFoundWhenNothingIsWithin5km() {
        // The only atm lies 5.1 km away, just beyond the 5 km radius.
        seed(owner(), "atm", "Atm", 61.0, 26.0, 5.1)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val find = open(FindPlaceActivity::class.java, Intent(app, FindPlaceActivity::class.java).putExtra("type", "atm"))
        // Waiting until the loaded list holds it makes the position arrive after loading, so the
        // filter runs on that list.
        waitUntil { find.dataPlaceAll.any { it.getString("name") == "Atm$uid" } }
        fix(61.0, 26.0)
        ShadowLooper.idleMainLooper()
        // With nothing in range, the screen shows a "Not found" toast and an empty list.
        assertEquals("Not found", ShadowToast.getTextOfLatestToast())
        assertEquals(0, find.findViewById<ListView>(R.id.listViewResultPlace).adapter.count)
    }

    @Test
    fun finderShowsServerRefusalAndReloadAsksAgain() {
        // An empty type makes the backend refuse with a field message, which is shown in a dialog.
        val find = open(FindPlaceActivity::class.java, Intent(app, FindPlaceActivity::class.java).putExtra("type", ""))
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The type field is required.\n", first.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button reloads. This must produce a new dialog with the same refusal while
        // the screen stays open.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== first && it.isShowing } }
        assertEquals("The type field is required.\n", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(find.isFinishing)
    }

    @Test
    fun detailDistanceTextGivenOrComputedInMetresOrKilometres() {
        fix(61.0, 28.0)
        // Builds a gas place at the simulated position, opens its detail and waits for the
        // distance text.
        fun dist(more: (JSONObject) -> Unit) = text(detail(JSONObject().put("type", "gas").put("latitude", 61.0).put("longitude", 28.0).also(more))
            .also { waitUntil { text(it, R.id.lbDistanceDetail).isNotEmpty() } }, R.id.lbDistanceDetail)
        // A given distance is used as is: 1000 still reads in metres, while 2500 becomes 2.50 km.
        assertEquals("1000.00 m.", dist { it.put("distance", 1000) })
        assertEquals("2.50 km.", dist { it.put("distance", 2500) })
        // Without a given distance, it is computed from coordinates: 1.5 km north reads 1.xx km,
        // and 0.8 km reads three-digit metres.
        assertTrue(dist { it.put("latitude", 61.0 + 1.5 / 111.2) }.matches(Regex("1\\.\\d\\d km\\.")))
        assertTrue(dist { it.put("latitude", 61.0 + 0.8 / 111.2) }.matches(Regex("\\d{3}\\.\\d\\d m\\.")))
    }

    @Test
    fun detailLogoIsBundledDownloadedOrPlaceholder() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Opens the detail for an atm with the given logo value.
        fun logo(l: String?) = detail(JSONObject().put("type", "atm").put("latitude", 61.0).put("longitude", 29.0).put("logo", l))
            .findViewById<ImageView>(R.id.imgLogoDetail)
        // Three logo sources: a bundled drawable name, no logo (the system placeholder image), and
        // an uploaded path that downloads as a 1-wide bitmap.
        assertTrue(shows(logo("@drawable/kbank"), R.drawable.kbank))
        assertTrue(shows(logo(null), android.R.drawable.ic_menu_report_image))
        val down = logo(upload(owner()))
        waitUntil { (down.drawable as? BitmapDrawable)?.bitmap?.width == 1 }
    }

    @Test
    fun detailColoursAndPinFollowTheType() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Every type gets its own colours and pin.
        for (t in listOf("gas", "atm", "lng/cng", "wash", "service")) assertGasLook(detail(JSONObject().put("type", t).put("latitude", 61.0).put("longitude", 29.0)), t)
    }

    @Test
    fun myLocationAndAddNeedLogin() {
        val home = home()
        val nav = home.findViewById<NavigationView>(R.id.nav_view)
        // While logged out, both rows send the user to MainActivity, without checking the row or
        // changing the fragment.
        for (item in listOf("My Location", "Add")) {
            drawerItem(home, item)
            assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        assertFalse(nav.menu.findItem(R.id.nav_owner).isChecked)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainFragment) is HomeFragment)
        // Once logged in, My Location shows its fragment and title, and Add starts
        // AddLocationActivity, as does the home add button.
        login()
        drawerItem(home, "My Location")
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mainFragment) is MyLocationFragment)
        assertEquals("My Location", home.title)
        drawerItem(home, "Add")
        assertEquals(AddLocationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        drawerItem(home, "Home")
        assertEquals(AddLocationActivity::class.java.name, tap(home, R.id.addLocationActionButton).component!!.className)
    }
}
