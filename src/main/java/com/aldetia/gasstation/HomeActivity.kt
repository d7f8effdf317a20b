/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments into the mainFragment
 * container, with a drawer header that reflects the login state kept in the "setting" shared
 * preferences. onCreate shows HomeFragment, wires the drawer toggle and item listener, and on
 * Android 6.0 and later asks for location permissions. onResume rebuilds the header each time,
 * fetching the avatar on a background AsyncTask. The checked drawer item is the shared state that
 * onBackPressed reads: back goes first to the drawer, then to Home, and only then to a timed
 * double-press exit. The public changeFragmentTo methods let hosted fragments switch sections the
 * same way the drawer does.
 */
package com.aldetia.gasstation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URL

import kotlinx.android.synthetic.main.activity_home.*

import org.json.JSONObject

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var navHeaderView: View
    /**
     * Request code passed with the location permission request, and matched again when the result
     * comes back.
     */
    private var MY_LOCATION_REQUEST_CODE: Int = 1
    /**
     * Set by the first back press while Home is checked and cleared 2000 ms later, so only a
     * second press inside that window exits.
     */
    var doubleBackToExitPressedOnce = false
    private val host = "http://gasstation.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)
        title = "Gas Station"

        // The first fragment goes into mainFragment, and nav_home is checked to match, because
        // onBackPressed decides whether to exit from that checked state.
        var fragment : Fragment = HomeFragment()
        var fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().replace(R.id.mainFragment, fragment).commit()

        nav_view.setCheckedItem(R.id.nav_home)

        // The toggle ties the toolbar's hamburger icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        navHeaderView = nav_view.getHeaderView(0)

        val btnLogin = navHeaderView.findViewById<Button>(R.id.btn_login)

        // The drawer is closed after MainActivity is launched, so it is not left open when the
        // user comes back.
        btnLogin.setOnClickListener {
            Log.d("click", "click btn login is invisible")
            var mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            drawer_layout.closeDrawer(Gravity.START)
        }

        // check permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing fine or coarse grant requests both together; the check only runs from API
            // 23 (M), where permissions are granted at run time.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                val permission = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                ActivityCompat.requestPermissions(this, permission, MY_LOCATION_REQUEST_CODE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The header is read again on every resume, so login or profile changes made in
        // MainActivity or ProfileActivity show up on return.
        navHeaderView = nav_view.getHeaderView(0)
        val btnLogin = navHeaderView.findViewById<Button>(R.id.btn_login)
        val imgUser = navHeaderView.findViewById<CircleImageView>(R.id.imgProfileMenu)
        val lbName = navHeaderView.findViewById<TextView>(R.id.lbNameMenu)
        val lbEmail = navHeaderView.findViewById<TextView>(R.id.lbEmailMenu)

        var appPref = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val isLogin = appPref.getBoolean("isLogin", false)

        if(isLogin) {
            btnLogin.visibility = View.INVISIBLE
            val jsonGson = appPref.getString("user", "")
            // The signed-in user is stored as a JSON string under "user", which is parsed here for
            // the name, email and picture fields.
            val user = Gson().fromJson(jsonGson, JSONObject::class.java)
            // A null name part shows as empty: first_name "A" with a null last_name gives "A " with
            // a trailing space, and a null first_name with last_name "B" gives " B".
            val fullName = "${if(user.isNull("first_name")) "" else user.getString("first_name")} ${if(user.isNull("last_name")) "" else user.getString("last_name")}"
            lbName.text = fullName
            lbEmail.text = user.getString("email")
            // A server avatar takes precedence over a Facebook picture; with neither, the image
            // view keeps whatever it already shows.
            if(!user.isNull("avatar")) {
                val urlImage = "${host}/${user.getString("avatar")}"
                // The download runs off the main thread, and the bitmap is set only later in
                // onPostExecute.
                DownloadImageTask(imgUser).execute(urlImage)
            }
            else if(!user.isNull("facebook_id")) {
                val urlImage = String.format("https://graph.facebook.com/${user.getString("facebook_id")}/picture?type=large")
                DownloadImageTask(imgUser).execute(urlImage)
            }

            // Only a logged-in header opens the profile; the logged-out branch installs an empty
            // listener so an earlier one does not survive a logout.
            navHeaderView.setOnClickListener {
                actionTapProfileUser()
            }
        }
        else {
            btnLogin.visibility = View.VISIBLE
            imgUser.setImageResource(R.mipmap.ic_logo)
            lbName.text = "Gas Station"
            lbEmail.text = "user@mail.example"
            navHeaderView.setOnClickListener { }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_LOCATION_REQUEST_CODE -> {
                if (permissions.size == 1 && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION
                    && permissions[1] == Manifest.permission.ACCESS_COARSE_LOCATION
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back is handled in order: close an open drawer, else return to Home from any other
        // section, else run the double-press exit.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            val menu = nav_view.menu
            val menuItem = menu.findItem(R.id.nav_home)
            if(!menuItem.isChecked)
                changeFragmentToHome()
            else {
                // exit app
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                } else {
                    this.doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

                    // The delayed reset reopens the exit window; pressing again before the 2000 ms
                    // run ends reaches super.onBackPressed.
                    Handler().postDelayed({
                        doubleBackToExitPressedOnce=false
                    },2000)
                }
            }
        }
    }

    private fun actionTapProfileUser () {
        var profileIntent = Intent(this, ProfileActivity::class.java)
        startActivity(profileIntent)
        drawer_layout.closeDrawer(Gravity.START)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu resource is inflated, so the toolbar gets no option items even though true is
        // returned.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The settings id is reported as handled without doing anything further.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        var fragment : Fragment? = null
        when (item.itemId) {
            R.id.nav_home -> {
                title = "Gas Station"
                fragment = HomeFragment()
            }
            R.id.nav_place -> {
                title = "Related Places"
                fragment = RelatePlaceFragment()
            }
            R.id.nav_search -> {
                // The title is not changed here, so the previous section's title stays on the
                // toolbar.
                fragment = SearchLocationFragment()
            }
            // My Location requires login; otherwise MainActivity opens and false is returned so
            // the item is not shown as selected.
            R.id.nav_owner -> {
                var appPref = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
                val isLogin = appPref.getBoolean("isLogin", false)
                if(isLogin) {
                    title = "My Location"
                    fragment = MyLocationFragment()
                }
                else {
                    var loginIntent = Intent(this, MainActivity::class.java)
                    startActivity(loginIntent)
                    drawer_layout.closeDrawer(Gravity.START)
                    return false
                }
            }
            // Add always starts an activity rather than a fragment, and returns false so the
            // current section stays highlighted.
            R.id.nav_add -> {
                var appPref = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
                val isLogin = appPref.getBoolean("isLogin", false)
                if(isLogin) {
                    var addLocationIntent = Intent(this, AddLocationActivity::class.java)
                    startActivity(addLocationIntent)
                }
                else {
                    var loginIntent = Intent(this, MainActivity::class.java)
                    startActivity(loginIntent)
                }
                drawer_layout.closeDrawer(Gravity.START)
                return false
            }
        }

        // Only items that produced a fragment get checked and swapped in; any other id just closes
        // the drawer.
        if(fragment != null) {
            item.isChecked = true
            var fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().replace(R.id.mainFragment, fragment).commit()
        }

        drawer_layout.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Holds the target ImageView and downloads only the first URL passed to execute.
     */
    private inner class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {
        protected override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = URL(urldisplay).openStream()
                // use closes the stream even if decoding throws; any failure (bad URL, network
                // error) is logged and null is returned.
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }
            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // result is null when the download failed
            if (result != null) {
                bmImage.setImageBitmap(result)
            }
        }
    }

    /**
     * Called from onBackPressed to leave a non-Home section, and keeps the drawer highlight
     * aligned with the new fragment.
     */
    public fun changeFragmentToHome() {
        title = "Gas Station"
        var fragment : Fragment = HomeFragment()
        var fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().replace(R.id.mainFragment, fragment).commit()
        nav_view.setCheckedItem(R.id.nav_home)
    }

    /**
     * Called from HomeFragment, so the section change matches choosing Related Places in the
     * drawer.
     */
    public fun changeFragmentToRelatePlace() {
        title = "Related Places"
        var fragment : Fragment = RelatePlaceFragment()
        var fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().replace(R.id.mainFragment, fragment).commit()
        nav_view.setCheckedItem(R.id.nav_place)
    }
}
