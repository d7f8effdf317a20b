/*
 * Shows a login screen that checks the email and password fields locally, then posts them as a
 * form to the backend's user/login endpoint on a background AsyncTask. The worker thread packs its
 * result into a Message: what is 1 with the response body, or 0 with an error text. onPostExecute
 * reads that Message back on the UI thread. On a successful reply the returned data object is
 * written to the "setting" preferences under "user" with an isLogin flag, and the activity
 * finishes. onResume reads that same "user" entry back to prefill the email field.
 */
package com.aldetia.gasstation

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.Patterns
import android.view.inputmethod.InputMethodManager

import com.google.gson.Gson

import java.io.IOException

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Base address that actionLogin joins with endpoint paths through String.format.
     */
    private val host = "http://service.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Shows the up arrow, which onSupportNavigateUp turns into ordinary back navigation.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        btnLogin.setOnClickListener { actionLogin() }

        btnRegister.setOnClickListener {
            val registerIntent = Intent(this@LoginActivity, RegisterActivity::class.java)
            startActivity(registerIntent)
        }

        hideSoftKeyBoard()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so once a user has been stored its email fills the
        // field and the cursor is placed at the end. When nothing is stored or the stored object
        // has no email, the field is left alone and only a log line is written.
        val userPreference = this@LoginActivity.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val user: JSONObject? = Gson().fromJson(userPreference.getString("user", ""), JSONObject::class.java)
        if (user == null || user.isNull("email")) {
            Log.d("email user", "is null")
        } else {
            tfEmailLogin.setText(user.getString("email"))
            tfEmailLogin.setSelection(tfEmailLogin.text.length)
        }
    }

    private fun hideSoftKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard only while an input is taking text; if nothing has focus,
        // currentFocus is null and a null token is passed.
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }

    private fun actionLogin() {
        // Invalid input only gets the field errors set by validate and a re-enabled button; no
        // request is sent.
        if (!validate()) {
            onLoginFailed()
        } else {
            // Stays disabled until onPostExecute runs, so repeated taps cannot start a second
            // request.
            btnLogin.isEnabled = false

            val progressDialog = ProgressDialog(
                this@LoginActivity,
                R.style.AppTheme_Dark_Dialog
            )
            progressDialog.isIndeterminate = true
            progressDialog.setMessage("Authenticating...")
            progressDialog.show()

            // Read here on the UI thread; the background task closes over these values instead of
            // touching the views.
            val email = tfEmailLogin.text.toString()
            val password = tfPasswordLogin.text.toString()

            // The password goes in the request body, never in the URL.
            val urlLoginWithEmail = String.format("%s/user/login", host)

            // Declared locally so it can close over progressDialog, email, password and the URL.
            class LoginWithEmailService : AsyncTask<Void, Void, Message>() {

                override fun doInBackground(vararg params: Void): Message {
                    val okHttpClient = OkHttpClient()

                    val request = Request.Builder()
                        .url(urlLoginWithEmail)
                        .post(FormBody.Builder().add("email", email).add("password", password).build())
                        .build()

                    // onPostExecute branches on what: 1 means obj holds the raw body string, 0
                    // means obj holds readable error text.
                    val message = Message()
                    try {
                        val response = okHttpClient.newCall(request).execute()
                        if (response.isSuccessful) {
                            message.what = 1
                            message.obj = response.body()!!.string()
                        } else {
                            message.what = 0
                            message.obj = "Not Success\ncode : " + response.code()
                            // The body is never read on this path, so the response is closed here;
                            // on success, string() consumes the body instead.
                            response.close()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        message.what = 0
                        // Every IOException lands here with this text, not only timeouts.
                        message.obj = "Error\n TimeoutException " + e.message

                    }
                    return message
                }

                @SuppressLint("ApplySharedPref")
                override fun onPostExecute(result: Message) {
                    super.onPostExecute(result)
                    progressDialog.dismiss()

                    // Re-enables the login button for every outcome before the reply is examined;
                    // a successful login then also finishes the activity.
                    onLoginFailed()

                    if (result.what == 1) {
                        val jsonData = result.obj as String
                        val jObject = backendReply(jsonData)
                        if (jObject.getBoolean("success")) {
                            Log.d("user", jsonData)
                            // The data object is saved as JSON text under "user", the key onResume
                            // reads, and commit writes it synchronously before finish runs.
                            val strJsonUser = Gson().toJson(jObject.getJSONObject("data"))

                            val userPreference =
                                this@LoginActivity.getSharedPreferences("setting", Context.MODE_PRIVATE)
                            val editUserPref = userPreference.edit()
                            editUserPref.putString("user", strJsonUser)
                            editUserPref.putBoolean("isLogin", true)
                            editUserPref.commit()

                            onLoginSuccess()
                        } else {
                            var message = ""
                            // An empty "data" ("{}" or "[]") means the error text is in "desc"
                            if (jObject["data"].toString().length == 2) {
                                message = jObject.getString("desc")
                            } else {
                                // Otherwise data maps each field name to an array of messages,
                                // each appended with a trailing newline; for example
                                // {"email":["a","b"]} yields "a\nb\n". An empty array adds
                                // nothing, because 0..-1 is an empty range.
                                val dataErr = jObject.getJSONObject("data")
                                val keys = dataErr.keys()
                                for (key in keys) {
                                    val jArray = dataErr.getJSONArray(key)
                                    for (i in 0..(jArray.length() - 1)) {
                                        message += jArray.getString(i) + "\n"
                                    }
                                }
                            }

                            showAlertDialogMessage(message, "พบข้อผิดพลาด!!")
                        }
                    } else {
                        showAlertDialogMessage(result.obj.toString(), "พบข้อผิดพลาด!!")
                    }
                    // Returns the Message to the system pool once its contents have been used.
                    result.recycle()

                }

                private fun showAlertDialogMessage(message: String, title: String = "") {
                    val alertDialogBuilder = AlertDialog.Builder(this@LoginActivity)
                    alertDialogBuilder.setTitle(title)
                    alertDialogBuilder.setMessage(message)
                    alertDialogBuilder.setPositiveButton("ok") { dialog, _ -> dialog.dismiss() }
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }
            }
            LoginWithEmailService().execute()
        }

    }

    /**
     * Re-enables the button and closes the screen, returning to whichever screen started it.
     */
    fun onLoginSuccess() {
        btnLogin.isEnabled = true
        finish()
    }

    private fun onLoginFailed() {
        btnLogin.isEnabled = true
    }

    /**
     * Checks both fields independently so both errors can show at once. An empty or malformed
     * email and an empty password each set an error, which is cleared again once the field is
     * corrected. Returns true only when both checks pass.
     */
    private fun validate(): Boolean {
        var valid = true

        val email = tfEmailLogin.text.toString()
        val password = tfPasswordLogin.text.toString()

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tfEmailLogin.error = "อีเมลไม่ถูกต้อง"
            valid = false
        } else {
            tfEmailLogin.error = null
        }

        if (password.isEmpty()) {
            tfPasswordLogin.error = "รหัสผ่านไม่ถูกต้อง"
            valid = false
        } else {
            tfPasswordLogin.error = null
        }

        return valid
    }
}
