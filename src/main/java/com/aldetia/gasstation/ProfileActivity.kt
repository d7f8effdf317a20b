/*
 * Shows the signed-in user's profile from a JSON blob kept in the "setting" shared preferences,
 * and offers profile editing, a password change and logout. onResume reloads that blob each time
 * the screen comes back, so edits made on other screens show up, then fills in the name, email and
 * avatar and fetches the image on a background task. The password flow checks two fields in a
 * dialog, posts them with OkHttp off the main thread, and on success writes the user data the
 * server returns back under the same "user" key. Logout clears the isLogin flag, revokes Facebook
 * permissions when a token exists, and closes the screen after three seconds.
 */
package com.aldetia.gasstation

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import kotlinx.android.synthetic.main.activity_profile.*

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {

    /**
     * Base URL that relative avatar paths and the reset-password endpoint are joined to; it has no
     * trailing slash, so every caller adds one.
     */
    val host = "http://gasstation.example"
    /**
     * Assigned in onResume and later read by the password flow, which relies on onResume having
     * run first and on the stored user having an "id".
     */
    private lateinit var dataUser : JSONObject
    /**
     * One spinner for the whole screen, built in onCreate so that ChangePasswordService can show
     * and hide it around each request; a dim amount of 0.5 darkens the screen behind it by half.
     */
    private lateinit var hud : KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        hud = KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        hud.setDimAmount(0.5f)

        btnEditProfile.setOnClickListener {
            // Edit Profile.
            actionTapEditProfile()
        }

        btnChangePassword.setOnClickListener {
            // Change password.
            actionTapBtnChangePassword()
        }

        btnLogout.setOnClickListener{
            // Logout.
            actionTapBtnLogout()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen; super still runs for every item.
        if (item.itemId == android.R.id.home){
            // Back to main Menu.
            this@ProfileActivity.finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Load User Variable.
        val appPref = application.getSharedPreferences("setting", AppCompatActivity.MODE_PRIVATE)
        val gson = Gson()

        // An empty string is the default when no user has been stored yet.
        var strDataUser = appPref.getString("user", "")

        dataUser = gson.fromJson(strDataUser,JSONObject::class.java)

        // check User Login
        if (appPref.getBoolean("isLogin",false)){
            // Get Name.
            lbNameProfile.text = (if (dataUser.isNull("first_name")) "" else dataUser.getString("first_name")) + " " + (if (dataUser.isNull("last_name")) "" else dataUser.getString("last_name"))

            // Get Email.
            lbEmailProfile.text = dataUser.getString("email")

            // Get Avatar.
            val imgProfile = findViewById<CircleImageView>(R.id.imgProfile)
            var urlImage : String
            // A stored avatar path wins, so "img/a.png" becomes host + "/img/a.png"; otherwise a
            // Facebook id gives the Graph picture URL; with neither, the image view keeps whatever
            // it already shows.
            if (!dataUser.isNull("avatar")){
                urlImage = "$host/${dataUser.getString("avatar")}"

                DownloadImageTask(imgProfile)
                        .execute(urlImage)
            } else {
                if (!dataUser.isNull("facebook_id")){
                    urlImage = String.format("https://graph.facebook.com/${dataUser.getString("facebook_id")}/picture?type=large")

                    DownloadImageTask(imgProfile)
                            .execute(urlImage)
                }
            }

        }

    }
    /**
     * Action edit Profile *
     */

    private fun actionTapEditProfile(){
        var editIntent = Intent(this@ProfileActivity,EditProfileActivity::class.java)
        startActivity(editIntent)
    }

    /**
     * Action Change Password
     */
    private fun actionTapBtnChangePassword() {
        // A new plain Dialog is built on every tap, and its buttons and fields are looked up in
        // the dialog's own layout, not the activity's.
        val alertDialog = Dialog(this@ProfileActivity)
        alertDialog.setContentView(R.layout.dialog_change_password)

        val btnCancelChangePassword = alertDialog.findViewById<Button>(R.id.btnCancelChangePassword)
        val btnDoneChangePassword = alertDialog.findViewById<Button>(R.id.btnDoneChangePassword)

        val tfNewPassword = alertDialog.findViewById<EditText>(R.id.tfNewPassword)
        val tfConfirmNewPassword = alertDialog.findViewById<EditText>(R.id.tfConfirmNewPassword)

        // Cancel Change Password.
        btnCancelChangePassword.setOnClickListener { alertDialog.dismiss() }

        // Done Change password.
        btnDoneChangePassword.setOnClickListener {

            // Declared inside the click listener so it captures alertDialog and can close it on
            // success; each tap builds and runs a new instance, since an AsyncTask can execute
            // only once.
            class ChangePasswordService (private var urlParam : String, private val form : FormBody): AsyncTask<Void , Void , Message>(){

                override fun onPreExecute() {
                    hud.show()
                    super.onPreExecute()
                }

                /**
                 * Packs the outcome into a Message: what=1 with the body text on a successful
                 * response, or what=0 with a readable error on a failed status or an IOException,
                 * so onPostExecute only has to branch on what.
                 */
                override fun doInBackground(vararg params: Void?): Message {
                    val okHttpClient = OkHttpClient()
                    val builder = Request.Builder()
                    val request = builder.url(urlParam).post(form).build()

                    val message = Message() // Message is used to contain Object.
                    try {
                        val response = okHttpClient.newCall(request).execute()
                        if (response.isSuccessful){
                            message.what = 1
                            // string() reads the whole body and closes it, so only the failure
                            // branch needs to close the response explicitly.
                            message.obj = response.body()!!.string()
                        } else {
                            message.what = 0
                            message.obj = "Not Success\ncode : "+response.code()
                            response.close()
                        }
                    } catch (e: IOException){
                        e.printStackTrace()
                        message.what = 0
                        message.obj = "Error\n TimeoutException "+e.message
                    }

                    return message
                }

                override fun onPostExecute(result: Message) {
                    super.onPostExecute(result)

                    // The spinner is hidden before any branching, so every outcome clears it.
                    hud.dismiss()

                    if (result.what == 1){
                        val jsonData = result.obj as String
                        val jObject = backendReply(jsonData)
                        /*
                            jObject = JSON From Web Service
                            parameter to check

                            { "success" : boolean   // true false
                              "data": object,       // a list of details
                              "desc": string        // general description
                            }
                        */
                        if (jObject.getBoolean("success")){
                            // Change password complete.

                            // Create Json (jUser) to keep on user preference.
                            val jUser = Gson().toJson(jObject.getJSONObject("data"))

                            // Uses the same preferences file and key that onResume reads, so the
                            // next onResume shows the updated user.
                            val userPreference = this@ProfileActivity.application.getSharedPreferences("setting",
                                    AppCompatActivity.MODE_PRIVATE)
                            val editAppPref = userPreference.edit()
                            editAppPref.putString("user",jUser)
                            // commit writes synchronously on the main thread before the success
                            // message appears.
                            editAppPref.commit()

                            // Show Alert Dialog.
                            showAlertDialogMessage("แก้ไขข้อมูลสำเร็จ")
                            // The input dialog closes only on success; on any error it stays open
                            // so the user can correct the fields and retry.
                            alertDialog.dismiss()

                        } else {

                            // Both "[]" and "{}" stringify to exactly two characters, meaning no
                            // field errors, so the general "desc" text is shown instead.
                            val strMsg:String
                            // Check Key Data
                            if (jObject.get("data").toString().length == 2){
                                // KEY "data" is "[]" or empty" show "desc"
                                strMsg = jObject.getString("desc")
                            } else {
                                // KEY "data" is Not "[]" or empty or have List show value of key
                                var msg = ""
                                // Otherwise "data" maps each field to an array of messages; for
                                // example {"password":["too short","mismatch"]} becomes "too
                                // short\nmismatch\n".
                                val dataErr = jObject.getJSONObject("data")
                                val keys = dataErr.keys() // list Key.
                                for (key in keys){
                                    val jArray = dataErr.getJSONArray(key)
                                    // For an empty array the range 0..-1 is empty, so that field
                                    // adds nothing.
                                    for(loopIn in 0..(jArray.length() - 1)){
                                        msg+=jArray.getString(loopIn)+"\n"
                                    }
                                }
                                strMsg = msg
                            }

                            showAlertDialogMessage(strMsg,"พบข้อผิดพลาด!!")
                        }
                    } else {
                        showAlertDialogMessage(result.obj.toString(),"พบข้อผิดพลาด!!")
                    }

                    // Returns the Message to the platform pool once it has been read.
                    result.recycle()
                }

                /**
                 * The title defaults to empty, which is how the success message is shown.
                 */
                private fun showAlertDialogMessage(message: String, title: String = "") {
                    // Create Popup.
                    val alertDialogBuilder =
                            AlertDialog.Builder(this@ProfileActivity)

                    // Set Data Details
                    alertDialogBuilder.setTitle(title)
                    alertDialogBuilder.setMessage(message)
                    alertDialogBuilder.setPositiveButton(
                            "ok") { dialogInterface, _ ->
                        // User click ok
                        dialogInterface.dismiss()
                    }
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }

            }

            // Both checks always run, so both fields can show their errors at once; valid alone
            // decides whether the request is sent.
            var valid = true
            val strNew = tfNewPassword.text.toString()
            val strCon = tfConfirmNewPassword.text.toString()

            // Validation.
            if ((strNew.isEmpty()) || (strNew.length < 4)) {
                // Any input shorter than four characters fails, so "abc" is rejected and "abcd"
                // passes; setting error to null clears an earlier error.
                tfNewPassword.error = "รหัสผ่านต้องมากกว่า 4 ตัวอักษร"
                valid = false
            } else {
                tfNewPassword.error = null
            }
            // An exact, case-sensitive comparison of the two entries.
            if (strNew != strCon) {
                tfConfirmNewPassword.error = "รหัสผ่านไม่ตรงกัน"
                valid = false
            } else {
                tfConfirmNewPassword.error = null
            }

            if (valid) {
                // Passwords go in the request body, never in the URL.
                val strUrl  = String.format("%s/user/resetpassword?id=%d", host, dataUser.getInt("id"))
                // The stored user's id goes in the query string, and the password and its
                // confirmation go as form fields in the POST body.
                ChangePasswordService(strUrl, FormBody.Builder().add("password", strNew).add("password_confirmation", strCon).build()).execute()
            }

        }

        alertDialog.show()

    }

    /**
     * Action Logout.
     */
    private fun actionTapBtnLogout() {

        // logout App.
        val appPref = getApplication().getSharedPreferences("setting", AppCompatActivity.MODE_PRIVATE)
        val editUserPref = appPref.edit()
        editUserPref.putBoolean("isLogin",false)
        // The flag is committed first, so the user counts as logged out even though the screen
        // only closes later.
        editUserPref.commit()

        // A current access token means a Facebook login; the DELETE on /me/permissions revokes the
        // app's permissions, and the SDK logout runs in the callback once the request finishes.
        if (AccessToken.getCurrentAccessToken() != null){
            // Facebook login
            GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    GraphRequest.Callback { LoginManager.getInstance().logOut() }).executeAsync()
        }

        //  Logout progressDialog from 3 seconds
        val progressDialog = ProgressDialog(this@ProfileActivity, R.style.AppTheme_Dark_Dialog)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage("Log out...")
        progressDialog.show()

        // The Handler is created on the main thread, so after 3000 ms it finishes the activity and
        // then dismisses the progress dialog.
        Handler().postDelayed({
            // On complete call finish his Activity.
            this@ProfileActivity.finish()
            progressDialog.dismiss()
        },3000)

    }

    /** Inner Class ShowImage **/
    private inner class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap>() {

        /**
         * Only the first URL is used; any exception is logged and null is returned.
         */
        protected override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = java.net.URL(urldisplay).openStream()
                // use closes the stream even if decoding throws, and decodeStream gives null for
                // data it cannot decode.
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // A null result clears the image view instead of keeping an old picture.
            bmImage.setImageBitmap(result)
        }
    }

}
