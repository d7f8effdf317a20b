/*
 * Shows the signed-in owner's places in a list loaded from the backend, and lets the owner open,
 * edit or delete each one. On every resume the fragment checks the stored login flag, and
 * getMyLocation then runs a background GET whose JSON reply refills dataLocation, the list the
 * adapter reads. actionDeleteLocation sends a delete request and removes the row from that same
 * list on success. Both request tasks show the shared progress HUD before the call and dismiss it
 * when the result arrives on the main thread. Each row's popup menu leads to a delete
 * confirmation, the edit screen or the detail screen, passing the place along as JSON.
 */
package com.aldetia.gasstation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import java.io.IOException
import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MyLocationFragment : Fragment() {

    /**
     * Base prefix for every backend request URL and for the relative logo paths the adapter
     * downloads.
     */
    private val host = "http://api.example"
    private val TAG = "My Location"
    /**
     * Backing list for ResultPlaceAdapter. A load replaces its contents and a successful delete
     * removes one entry, and the list view is redrawn after each change rather than notified.
     */
    var dataLocation = ArrayList<JSONObject>()

    private lateinit var listViewMyLocation: ListView
    /**
     * Shared by the load and delete tasks, so overlapping requests show and dismiss the same HUD.
     */
    private lateinit var hud: KProgressHUD

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_my_location, container, false)

        // Built once per view creation with a half-dimmed background; onCreateView runs before
        // onResume, so it is set before either task's onPreExecute uses it.
        hud = KProgressHUD(activity as Context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDimAmount(0.5f)
        listViewMyLocation = view.findViewById(R.id.listViewMyLocation)
        // The adapter starts with no rows and reads dataLocation on demand, so rows appear once
        // the first load fills the list.
        listViewMyLocation.adapter = ResultPlaceAdapter(context!!)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, so the list is fetched again after coming back from
        // the edit or detail screens. Without the stored login flag, the host activity is cast to
        // HomeActivity and switched to its home fragment instead.
        val isLogin = activity!!.application.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isLogin", false)

        if (!isLogin) {
            (activity as HomeActivity).changeFragmentToHome()
        } else {
            getMyLocation()
        }
    }

    /**
     * Reads the stored user JSON and builds a GET URL keyed by its id; for example, id 7 gives
     * host + /place/getbyowner?owner=7. The request then runs off the main thread.
     */
    fun getMyLocation() {
        val appPref = activity!!.application.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val user = Gson().fromJson(appPref.getString("user", ""), JSONObject::class.java)
        val urlMyLocation = host + "/place/getbyowner?" + "owner=" + user.getInt("id")
        Log.d(TAG, urlMyLocation)

        // Declared locally so it can reach the fragment's hud, dataLocation and list view. Each
        // call creates and runs a fresh instance, because an AsyncTask instance executes only
        // once.
        class MyLocationService(private val urlMyLocation: String) : AsyncTask<Void, Void, Message>() {
            override fun onPreExecute() {
                super.onPreExecute()

                hud.show()
            }

            // Packs the outcome into a Message so onPostExecute needs only one branch test. A 2xx
            // reply sets what to 1 with the raw body string; any other status or an I/O failure
            // sets what to 0 with a readable text.
            override fun doInBackground(vararg params: Void?): Message {

                val okHttpClient = OkHttpClient()

                val builder = Request.Builder()

                val request = builder.url(urlMyLocation)
                        .build()

                val message = Message()

                try {
                    val response = okHttpClient.newCall(request).execute()

                    if (response.isSuccessful) {

                        message.what = 1
                        // string() reads the whole body and closes it, which is why only the
                        // failure branch calls close.
                        message.obj = response.body()!!.string()

                    } else {
                        message.what = 0
                        message.obj = "Not Success\ncode : " + response.code()
                        response.close()
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    message.what = 0
                    message.obj = "Error\n TimeoutException " + e.message
                }

                return message
            }

            override fun onPostExecute(result: Message?) {
                super.onPostExecute(result)

                hud.dismiss()

                // doInBackground always returns a Message, so result is not null here.
                if (result!!.what == 1) {

                    val jsonData = result.obj as String
                    // The parsed reply must carry a boolean success flag; when it is true, its
                    // data array holds the places.
                    val jObject = backendReply(jsonData)
                    if (jObject.getBoolean("success")) {
                        val jArray = jObject.getJSONArray("data")

                        // Clearing before refilling keeps a reload from duplicating rows. With an
                        // empty array the range is 0..-1, the loop runs zero times and the list
                        // ends empty.
                        dataLocation.clear()

                        for (i in 0..(jArray.length() - 1)) {
                            dataLocation.add(jArray.get(i) as JSONObject)
                        }

                        // invalidateViews redraws the visible rows, and each redraw runs getView
                        // again against the new contents of dataLocation.
                        listViewMyLocation?.invalidateViews()
                    } else {
                        var strMsg = ""

                        // A data value whose string form is two characters long, such as an empty
                        // {} or [], carries no field errors, so the top-level desc text is shown.
                        // Otherwise data is read as an object that maps each key to an array of
                        // messages, joined one per line.
                        if (jObject.get("data").toString().length == 2) {
                            strMsg = jObject.getString("desc")
                        } else {
                            val dataErr = jObject.getJSONObject("data")
                            val keys = dataErr.keys()

                            for (key in keys) {
                                val jArray = dataErr.getJSONArray(key)
                                for (i in 0..(jArray.length() - 1)) {
                                    strMsg += jArray.getString(i) + "\n"
                                }
                            }
                        }

                        showAlertDialogMessage(strMsg, "พบข้อผิดพลาด!!")
                    }

                } else {
                    showAlertDialogMessage(result.obj.toString(), "พบข้อผิดพลาด!!")
                }

                // Returns the Message to the global pool once its contents have been read.
                result.recycle()
            }

            // The reload button restarts the whole fetch through getMyLocation, which creates a
            // new task and shows the HUD again.
            private fun showAlertDialogMessage(message: String, title: String = "") {
                // Nothing to show on once the screen has been left.
                val alertDialogBuilder = AlertDialog.Builder(activity ?: return)

                alertDialogBuilder.setTitle(title)
                alertDialogBuilder
                        .setMessage(message)

                alertDialogBuilder.setPositiveButton("ok") { dialog, _ ->
                    dialog.dismiss()
                }
                alertDialogBuilder.setNegativeButton("reload") { _, _ ->
                    getMyLocation()
                }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }

        MyLocationService(urlMyLocation).execute()
    }

    /**
     * Sends the delete as a GET with the place id in the query; for example, id 12 gives host +
     * /place/delete?id=12. The place object itself is kept so the same row can be removed
     * afterwards.
     */
    fun actionDeleteLocation(place: JSONObject) {
        val urlDeleteLocation = host + "/place/delete?" + "id=" + place.getInt("id")

        class DeleteLocationService(private val urlDeleteLocation: String, private val place: JSONObject) : AsyncTask<Void, Void, Message>() {

            override fun onPreExecute() {
                super.onPreExecute()

                hud.show()
            }

            override fun doInBackground(vararg params: Void?): Message {

                val okHttpClient = OkHttpClient()

                val builder = Request.Builder()

                val request = builder.url(urlDeleteLocation)
                        .build()

                val message = Message()

                try {
                    val response = okHttpClient.newCall(request).execute()

                    if (response.isSuccessful) {

                        message.what = 1
                        message.obj = response.body()!!.string()

                    } else {
                        message.what = 0
                        message.obj = "Not Success" + "code : " + response.code()
                        response.close()
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    message.what = 0
                    message.obj = "Error TimeoutException " + e.message
                }

                return message
            }

            @SuppressLint("ApplySharedPref")
            override fun onPostExecute(result: Message?) {
                super.onPostExecute(result)

                hud.dismiss()

                if (result!!.what == 1) {

                    val jsonData = result.obj as String
                    val jObject = backendReply(jsonData)
                    if (jObject.getBoolean("success")) {
                        // remove compares with equals, and JSONObject keeps Object identity, so
                        // this drops the exact object the tapped row was built from.
                        dataLocation.remove(place)

                        listViewMyLocation?.invalidateViews()
                    } else {
                        var strMsg = ""

                        // Same error handling as the load task, except that field messages are
                        // joined with no separator and the dialog below offers no reload button.
                        if (jObject.get("data").toString().length == 2) {
                            strMsg = jObject.getString("desc")
                        } else {
                            val dataErr = jObject.getJSONObject("data")
                            val keys = dataErr.keys()

                            for (key in keys) {
                                val jArray = dataErr.getJSONArray(key)
                                for (i in 0..(jArray.length() - 1)) {
                                    strMsg += jArray.getString(i)
                                }
                            }
                        }

                        showAlertDialogMessage(strMsg, "พบข้อผิดพลาด!!")
                    }
                } else {
                    showAlertDialogMessage(result.obj.toString(), "พบข้อผิดพลาด!!")
                }

                result.recycle()

            }

            private fun showAlertDialogMessage(message: String, title: String = "") {
                // Nothing to show on once the screen has been left.
                val alertDialogBuilder = AlertDialog.Builder(activity ?: return)

                alertDialogBuilder.setTitle(title)
                alertDialogBuilder
                        .setMessage(message)

                alertDialogBuilder.setPositiveButton("ok") { dialog, _ ->
                    dialog.dismiss()
                }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }

        }

        DeleteLocationService(urlDeleteLocation, place).execute()
    }


    /**
     * Holds one row's views and is stored in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    inner class LocationAdapterView {
        lateinit var imgLogo: ImageView
        lateinit var lbName: TextView
        lateinit var lbProvince: TextView
        lateinit var imgMenu: ImageButton
    }

    /**
     * Reads straight from the fragment's dataLocation and keeps no copy of its own, so it sees
     * every change at the next redraw.
     */
    inner class ResultPlaceAdapter(context: Context) : BaseAdapter() {

        val mContext: Context
        private val mInflater: LayoutInflater

        init {
            this.mContext = context
            mInflater = LayoutInflater.from(mContext)
        }

        @SuppressLint("RestrictedApi")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            //object for holder an item in ListView
            val holderView: LocationAdapterView
            //an instance of layout
            val restView: View

            // A null convertView means there is no row to recycle yet, so one is inflated and
            // given a fresh holder; otherwise the holder kept in the tag is reused.
            if (convertView == null) {
                //set object properties
                restView = mInflater.inflate(R.layout.item_listview_location, null)
                holderView = LocationAdapterView()
                holderView.imgLogo = restView.findViewById(R.id.imgLogoLocation)
                holderView.lbName = restView.findViewById(R.id.lbNameLocatioin)
                holderView.lbProvince = restView.findViewById(R.id.lbProvinceLocation)
                holderView.imgMenu = restView.findViewById(R.id.btnMenuLocation)
                restView.tag = holderView

            } else {
                //use property that exists
                restView = convertView
                holderView = restView.tag as LocationAdapterView
            }

            val place = dataLocation[position]

            holderView.lbName.text = place.getString("name")
            holderView.lbProvince.text = place.getString("province")

            // A recycled row drops the logo and the download of the place it showed before.
            (holderView.imgLogo.tag as? DownloadImageTask)?.cancel(true)
            holderView.imgLogo.setImageDrawable(null)
            // isNull is true for both a missing and a JSON-null logo, which leaves the image
            // blank. A path containing drawable is resolved as a packaged resource name, and
            // anything else is treated as a path under host and downloaded.
            if (!place.isNull("logo")) {
                val path = place.getString("logo")

                if (path.contains("drawable")) {

                    val imageResource = resources.getIdentifier(path, null, activity!!.packageName)
                    holderView.imgLogo.setImageDrawable(getResources().getDrawable(imageResource))

                } else {
                    val urlImage = "$host/$path"

                    // The running task is kept in the ImageView's tag, so the next bind of this
                    // row can cancel it before it paints an earlier place's logo.
                    holderView.imgLogo.tag = DownloadImageTask(holderView.imgLogo).execute(urlImage)
                }
            }

            // Listeners are reassigned on every bind, so a recycled row acts on the place it shows
            // now, not the one it first showed.
            restView.setOnClickListener {

                val detailPlaceIntent = Intent(activity, DetailPlaceActivity::class.java)
                detailPlaceIntent.putExtra("place", Gson().toJson(place))
                startActivity(detailPlaceIntent)

            }

            holderView.imgMenu.setOnClickListener {

                // The themed wrapper gives the popup the PopupMenu style. MenuPopupHelper is what
                // allows icons to be forced visible, and it is restricted library API, hence the
                // RestrictedApi suppression on getView.
                val wrapper = ContextThemeWrapper(mContext, R.style.PopupMenu)
                val menuBuilder = MenuBuilder(wrapper)
                val menuInflater = MenuInflater(wrapper)
                menuInflater.inflate(R.menu.menu_location, menuBuilder)
                val menuPopUpHelper = MenuPopupHelper(wrapper, menuBuilder, holderView.imgMenu)
                menuPopUpHelper.setForceShowIcon(true)
                menuPopUpHelper.setGravity(Gravity.RIGHT)

                menuBuilder.setCallback(object : MenuBuilder.Callback {
                    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {

                        when (item.itemId) {
                            R.id.menu_location_delete -> {
                                val alertDialogBuilder = AlertDialog.Builder(mContext)

                                alertDialogBuilder.setTitle("ยืนยันการลบข้อมูล")
                                alertDialogBuilder
                                        .setMessage("ยืนยันการลบ " + place.getString("name"))

                                // Deletion runs only after this confirmation, and the place sent
                                // is the one captured by this bind.
                                alertDialogBuilder.setPositiveButton("ลบ") { dialog, _ ->
                                    actionDeleteLocation(place)
                                    dialog.dismiss()
                                }
                                alertDialogBuilder.setNegativeButton("ยกเลิก") { dialog, _ ->
                                    dialog.dismiss()
                                }

                                val alertDialog = alertDialogBuilder.create()
                                alertDialog.show()
                            }

                            R.id.menu_location_edit -> {
                                val addLocationIntent = Intent(activity, AddLocationActivity::class.java)
                                addLocationIntent.putExtra("place", Gson().toJson(place))
                                startActivity(addLocationIntent)
                            }

                            R.id.menu_location_view -> {
                                val detailPlaceIntent = Intent(activity, DetailPlaceActivity::class.java)
                                detailPlaceIntent.putExtra("place", Gson().toJson(place))
                                startActivity(detailPlaceIntent)
                            }
                        }

                        // Returning true marks every selection as handled, including ids not
                        // matched above.
                        return true
                    }

                    override fun onMenuModeChange(menu: MenuBuilder) {
                    }

                })

                menuPopUpHelper.show()
            }

            return restView
        }

        override fun getItem(position: Int): Any {
            return dataLocation.get(position)
        }

        override fun getItemId(position: Int): Long {
            // Looks up the item at this position in the same list. Equality is by identity, so for
            // objects parsed from the reply the id equals the position itself.
            return dataLocation.indexOf(getItem(position) as JSONObject).toLong()
        }

        override fun getCount(): Int {
            return dataLocation.size
        }

    }

    /**
     * Fetches one logo bitmap off the main thread; getView keeps the task in the view's tag so it
     * can be cancelled.
     */
    private inner class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {

        override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = URL(urldisplay).openStream()
                // use closes the stream even if decoding throws. Any failure, including a
                // malformed URL, is logged and yields a null bitmap.
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }

            return bitmap
        }

        /**
         * A cancelled task gets onCancelled instead of this call, so a recycled row never receives
         * a logo started for its previous place.
         */
        override fun onPostExecute(result: Bitmap?) {
            // the download may fail and leave no bitmap
            if (result != null) {
                bmImage.setImageBitmap(result)
            }
        }
    }

}
