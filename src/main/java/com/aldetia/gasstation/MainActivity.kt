/*
 * Signs the user in with Facebook and registers the account with the backend, or hands off to
 * LoginActivity for other sign-in. Tapping the Facebook button starts the SDK login, and its
 * result reaches callbackManager through onActivityResult. The registered callback then fetches
 * the Graph profile, builds a createfacebook URL and runs CreateUserWithFacebookService. That task
 * posts the access token; on success it stores the returned user and an isLogin flag in the
 * "setting" preferences and finishes. onResume reads the same flag, and the progress HUD is shown
 * during the profile request and the backend call.
 */
package com.aldetia.gasstation

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    private lateinit var btnConnectFacebook: Button
    private lateinit var callbackManager: CallbackManager
    private lateinit var hud: KProgressHUD

    /**
     * Base of every backend URL; it fills the first %s of the createfacebook template.
     */
    val host = "http://backend.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (supportActionBar != null){
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // The SDK is set up here, before actionTapConnectFacebook can use the login manager or
        // Graph requests.
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        hud = KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        hud.setDimAmount(0.5f)

        // Must exist before any login starts, since onActivityResult forwards every result to it.
        callbackManager = CallbackManager.Factory.create()

        btnConnectFacebook = findViewById<Button>(R.id.btnConnectFacebook)
        btnConnectFacebook.setOnClickListener {
            actionTapConnectFacebook()
        }

        val btnUserOther = findViewById<Button>(R.id.btnOtherUser)
        btnUserOther.setOnClickListener {
            val loginIntent = Intent(this@MainActivity, LoginActivity::class.java)
            startActivity(loginIntent)
        }

        val appPref = application.getSharedPreferences("setting",Context.MODE_PRIVATE)
        val editAppPref = appPref.edit()
        // Each creation of the screen overwrites the stored "user" entry with an empty object's
        // JSON; commit() writes it synchronously before the screen is used.
        editAppPref.putString("user", Gson().toJson(JSONObject()))
        editAppPref.commit()




    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }



    override fun onResume() {
        super.onResume()

        val userPreference = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
        // A missing key counts as false; true means a sign-in has already completed, so the screen
        // closes on return.
        val isLogin = userPreference.getBoolean("isLogin", false)
        if (isLogin) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the callback registered in actionTapConnectFacebook would never
        // be called.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun actionTapConnectFacebook(){
        // The login result arrives later through onActivityResult, so the callback registered just
        // after this call is in place before it fires.
        LoginManager.getInstance().logInWithReadPermissions(
                this, arrayListOf("public_profile", "email"))

        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<com.facebook.login.LoginResult> {
                    override fun onSuccess(loginResult: com.facebook.login.LoginResult) {
                        hud.show()
                        Toast.makeText(this@MainActivity, "Success", Toast.LENGTH_LONG).show()
                        // The Graph "me" request is sent with the new token; its callback runs
                        // when the profile reply arrives.
                        var request = GraphRequest.newMeRequest(
                                loginResult.accessToken, GraphRequest.GraphJSONObjectCallback { jsonObject, response ->
                            if (jsonObject == null) {
                                // The profile request failed: there is no profile to sign in with.
                                hud.dismiss()
                                showAlertDialogMessage("${response.error?.errorMessage}", "พบข้อผิดพลาด!!")
                                return@GraphJSONObjectCallback
                            }
                            try {
                                val accessToken = loginResult.accessToken
                                val facebookID = accessToken.userId
                                var email = if (jsonObject.isNull("email")) facebookID + "@facebook.com" else jsonObject.getString("email")
                                val firstName = if (jsonObject.isNull("first_name")) "" else jsonObject.getString("first_name")
                                // Middle and last names are joined with no separator, e.g. "A" and
                                // "B" give "AB"; a missing part adds nothing.
                                val lastName = ((if (jsonObject.isNull("middle_name")) "" else jsonObject.getString("middle_name") ) +
                                                (if (jsonObject.isNull("last_name")) "" else jsonObject.getString("last_name") )
                                        )

                                Log.d("facebook success", facebookID)

                                var strUrl : String = "%s/user/createfacebook?email=%s&facebook_id=%s&first_name=%s&last_name=%s"

                                // Email and names are percent-encoded, while host and facebookID
                                // go into the URL as they are.
                                strUrl = strUrl.format(host, encodingURL(email), facebookID, encodingURL(firstName), encodingURL(lastName) )

                                // The token lets the backend check the account with Facebook.
                                CreateUserWithFacebookService(strUrl, accessToken.token).execute()

                            }catch (e : Exception){
                                throw e
                            }
                        })
                        val parameters = Bundle()
                        // Graph returns only the listed fields; a field the user does not share is
                        // absent, and the isNull checks above treat it as empty.
                        parameters.putString("fields", "id,name,email,gender,first_name,last_name,middle_name")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        Toast.makeText(this@MainActivity, "Cancel", Toast.LENGTH_LONG).show()
                    }

                    override fun onError(exception: FacebookException) {
                        Log.d("Facebook Error", exception.toString())
                        Toast.makeText(this@MainActivity, "Error", Toast.LENGTH_LONG).show()
                    }

                }
        )
    }
    /**
     * Runs the backend POST off the main thread and reports the outcome as a Message: what 1
     * carries the reply body and what 0 carries error text. It is an inner class so it can reach
     * hud, application and finish().
     */
    inner class CreateUserWithFacebookService(private val strUrl: String, private val token: String) : AsyncTask<Void, Void, Message>() {
        override fun onPreExecute() {
            super.onPreExecute()
            hud.show()
        }

        override fun doInBackground(vararg voids: Void): Message {
            val okHttpClient = OkHttpClient()
            val builder = Request.Builder()
            // Profile fields travel in the URL query, and the body carries only the access token
            // as a form field.
            var request = builder.url(strUrl).post(FormBody.Builder().add("access_token", token).build()).build()
            val message = Message()
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful){
                    message.what = 1
                    // The body is read fully into a string, which also releases the response.
                    message.obj = response.body()!!.string()
                }else{
                    message.what = 0
                    // For example, HTTP 500 gives "Not Success\ncode : 500"; the response is
                    // closed here because its body is never read.
                    message.obj = "Not Success\ncode : " + response.code()
                    response.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Any connection or read failure becomes a what 0 result instead of reaching the
                // main thread as an exception.
                message.what = 0
                message.obj = "Error\n TimeoutException " + e.message
            }

            return message
        }

        override fun onPostExecute(result: Message) {
            super.onPostExecute(result)
            hud.dismiss()
            // what 1 means only that the HTTP call succeeded; the reply's own success flag decides
            // the outcome.
            if (result.what == 1){
                val jsonData = result.obj as String
                val jObject = backendReply(jsonData)
                val success = jObject.getBoolean("success")

                if(success){
                    Log.d("facebook", jsonData)

                    val userPreference = application.getSharedPreferences("setting", Context.MODE_PRIVATE)
                    val editUserPref = userPreference.edit()
                    val jUser = jObject.getJSONObject("data")
                    // The returned user replaces the empty placeholder written in onCreate, and
                    // isLogin lets onResume close screens on later returns.
                    editUserPref.putString("user", Gson().toJson(jUser))
                    editUserPref.putBoolean("isLogin", true)
                    editUserPref.commit()
                    finish()
                }else{
                    var strMessage = ""
                    // an empty "data" ({} or []) means the reason is in "desc"
                    if ((jObject.get("data")).toString().length == 2){
                        strMessage = jObject.getString("desc")
                    }else{
                        // Otherwise data maps each field name to an array of messages, all joined
                        // one per line, e.g. {"email":["taken"]} gives "taken\n".
                        val jError = jObject.getJSONObject("data")
                        val keys = jError.keys()
                        while (keys.hasNext()){
                            val key = keys.next()
                            val jEText = jError.getJSONArray(key)
                            for (num : Int in 0..(jEText.length() - 1)){
                                strMessage += (jEText.getString(num) + "\n")
                            }
                        }
                    }
                    showAlertDialogMessage(strMessage, "พบข้อผิดพลาด!!")
                }
            }else{
                showAlertDialogMessage(result.obj.toString(), "พบข้อผิดพลาด!!")
            }
            // The Message goes back to the pool only after every field it carried has been read.
            result.recycle()
        }
    }

    fun actionLoginSuccess(){
    }


    /**
     * Shows a dialog with an ok button that only dismisses it; the title defaults to empty.
     */
    fun showAlertDialogMessage(message: String, title: String = ""){
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton("ok"){
            dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    fun encodingURL(str: String): String{
        // Uses form encoding, so spaces become '+', e.g. "Ann Lee" becomes "Ann+Lee".
        return URLEncoder.encode(str, "utf-8")
    }
}
