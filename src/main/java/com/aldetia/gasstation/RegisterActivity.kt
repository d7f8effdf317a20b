/*
 * Collects a new account's name, email and password, checks them on the device, then posts them as
 * a form to the backend's user/create endpoint on a background thread. A tap on the register
 * button runs createUser, which calls validate first and only continues when it passes: it
 * disables the button, shows a progress dialog and starts CreateUserService. That task's
 * background step turns the HTTP outcome into a Message, and its main-thread step parses the
 * reply, saves the email to the "setting" preferences on success and shows an alert. The activity
 * finishes only when the success alert's ok button is pressed.
 */
package com.aldetia.gasstation

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import java.io.IOException

import okhttp3.FormBody
import okhttp3.OkHttpClient

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    private lateinit var hud: KProgressHUD
    private val host = "http://register-api.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        hud = KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDimAmount(0.5f)
        findViewById<Button>(R.id.btnRegisterUser).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                createUser()
            }
        })
        // Runs last in onCreate, after the layout is set, so any keyboard raised for a focused
        // field is dismissed when the screen opens.
        hideSoftKeyBoard()
    }

    /**
     * The keyboard is hidden only when the input method reports it is taking text; if nothing has
     * focus, currentFocus is null and a null window token is passed.
     */
    private fun hideSoftKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText){
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }



    /**
     * Makes the action bar's up arrow behave like the back button; returning true marks the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Reads the five fields twice, once in validate and again here, so the request carries the
     * text as it is at the moment of the tap.
     */
    private fun createUser() {
        if (!validate()) {
            onSignupFailed()
        } else {
            val btnRegisterUser = findViewById<Button>(R.id.btnRegisterUser)
            // Keeps a second tap from starting another request while this one runs; onSignupFailed
            // or onSignupSuccess turns it back on.
            btnRegisterUser.isEnabled = false
            val progressDialog = ProgressDialog(this, R.style.AppTheme_Dark_Dialog)
            progressDialog.isIndeterminate = true
            progressDialog.setMessage("Creating Account...")
            progressDialog.show()
            val firstname = findViewById<TextInputEditText>(R.id.tfFirstnameRegister).text.toString()
            val lastname = findViewById<TextInputEditText>(R.id.tfLastnameRegister).text.toString()
            val email = findViewById<TextInputEditText>(R.id.tfEmailRegister).text.toString()
            val password = findViewById<TextInputEditText>(R.id.tfPasswordRegister).text.toString()
            val conpassword = findViewById<TextInputEditText>(R.id.tfConfirmPasswordRegister).text.toString()
            // The fields, passwords among them, go in the request body, never in the URL.
            val urlCreateUser = String.format("%s/user/create", host)
            val form = FormBody.Builder().add("email", email).add("password", password).add("password_confirmation", conpassword)
                    .add("first_name", firstname).add("last_name", lastname).build()
            // Local task that captures form from the enclosing scope and calls the activity's
            // methods and preferences through its implicit outer reference.
            class CreateUserService(private val urlCreateUser:String,private val progressDialog: ProgressDialog,private val email: String) : AsyncTask<Void, Void, Message>() {
                override fun doInBackground(vararg params: Void?): Message {
                    val okHttpClient = OkHttpClient()
                    val builder = okhttp3.Request.Builder()
                    val request = builder.url(urlCreateUser).post(form).build()
                    val message = Message()
                    try {
                        // execute blocks until the server answers, which is allowed here only
                        // because doInBackground runs off the main thread; connection and timeout
                        // failures arrive as IOException.
                        val response = okHttpClient.newCall(request).execute()
                        if (response.isSuccessful) {
                            message.what = 1
                            // Reading the body as a string consumes it and closes the response;
                            // what = 1 tells onPostExecute that obj holds the raw JSON reply.
                            message.obj = response.body()!!.string()
                        } else {
                            message.what = 0
                            message.obj = "Not Success\ncode : " + response.code()
                            // The body is not read on this path, so the response is closed here to
                            // release its connection.
                            response.close()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        message.what = 0
                        message.obj = "Error\n TimeoutException " + e.message
                    }
                    return message
                }

                // Runs on the main thread, so it may touch views and show dialogs; it re-enables
                // the button whatever the outcome.
                override fun onPostExecute(result: Message) {
                    super.onPostExecute(result)
                    progressDialog.dismiss()
                    onSignupFailed()
                    if(result.what == 1){
                        val jsonData = result.obj as String
                        val jObject = backendReply(jsonData)
                        // The reply must have a boolean "success" key, otherwise getBoolean throws
                        // JSONException.
                        if (jObject.getBoolean("success")){
                            val userPreference: SharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE)
                            val user = JSONObject()
                            user.put("email",email)
                            val strJsonUser = Gson().toJson(user)
                            val editUserPref = userPreference.edit()
                            editUserPref.putString("user",strJsonUser)
                            // commit writes synchronously, so the stored email is on disk before
                            // the alert appears.
                            editUserPref.commit()
                            showAlertDialogMessage(1,"ลงทะเบียนสำเร็จ")
                        }else{
                            var message = ""
                            // A "data" value whose text is two characters, such as {} or [],
                            // carries no field errors, so the top-level "desc" is shown instead.
                            // Otherwise data maps field names to message arrays, e.g.
                            // {"email":["taken"],"password":["short"]} yields "taken\nshort\n".
                            if(jObject["data"].toString().length == 2){
                                message = jObject.getString("desc")
                            }else{
                                // Join every error message listed under each field of "data"
                                val dataErr = jObject.getJSONObject("data")
                                for (key in dataErr.keys()){
                                    val jArray = dataErr.getJSONArray(key)
                                    for (i in 0..jArray.length() - 1) {
                                        message += jArray.getString(i) + "\n"
                                    }
                                }
                            }
                            showAlertDialogMessage(0,message,"พบข้อผิดพลาด!!")
                        }
                    }else{
                        showAlertDialogMessage(0,result.obj.toString(),"พบข้อผิดพลาด!!")
                    }
                    // Returns the Message to the platform pool; result must not be used after this
                    // line.
                    result.recycle()
                }

                // type 1 marks the success dialog, whose ok button calls onSignupSuccess; any
                // other type just closes the dialog. The title defaults to empty.
                private fun showAlertDialogMessage(type:Int, message:String, title:String = "") {
                    val alertDialogBuilder = AlertDialog.Builder(this@RegisterActivity)
                    alertDialogBuilder.setTitle(title)
                    alertDialogBuilder.setMessage(message)
                    alertDialogBuilder.setPositiveButton("ok") { dialogInterface, _ ->
                        if (type == 1){
                            onSignupSuccess()
                        }
                        dialogInterface.dismiss()
                    }
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }
            }

            CreateUserService(urlCreateUser,progressDialog,email).execute()
        }
    }

    /**
     * Re-enables the button and then closes the activity, returning to the screen that started it.
     */
    internal fun onSignupSuccess() {
        val btnRegisterUser = findViewById<Button>(R.id.btnRegisterUser)
        btnRegisterUser.isEnabled = true
        finish()
    }

    private fun onSignupFailed() {
        val btnRegisterUser = findViewById<Button>(R.id.btnRegisterUser)
        btnRegisterUser.isEnabled = true
    }

    /**
     * Every rule runs without stopping early, so all bad fields show their error at once and fixed
     * fields have theirs cleared; the first and last names are read but not checked.
     */
    private fun validate(): Boolean {
        var valid = true
        val firstname = findViewById<TextInputEditText>(R.id.tfFirstnameRegister).text.toString()
        val lastname = findViewById<TextInputEditText>(R.id.tfLastnameRegister).text.toString()
        val email = findViewById<TextInputEditText>(R.id.tfEmailRegister).text.toString()
        val password = findViewById<TextInputEditText>(R.id.tfPasswordRegister).text.toString()
        val confirmPassword = findViewById<TextInputEditText>(R.id.tfConfirmPasswordRegister).text.toString()

        if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById<TextInputEditText>(R.id.tfEmailRegister).error = null
        } else {
            findViewById<TextInputEditText>(R.id.tfEmailRegister).error = "อีเมลไม่ถูกต้อง"
            valid = false
        }

        // The length must be 4 or more: "abcd" passes, "abc" fails.
        if (!password.isNullOrEmpty() && password.length >= 4) {
            findViewById<TextInputEditText>(R.id.tfPasswordRegister).error = null
        } else {
            findViewById<TextInputEditText>(R.id.tfPasswordRegister).error = "รหัสผ่านต้องมากกว่า 4 ตัวอักษร"
            valid = false
        }

        // Two empty password fields match here but still fail the length rule above.
        if (password != confirmPassword) {
            findViewById<TextInputEditText>(R.id.tfConfirmPasswordRegister).error = "รหัสผ่านไม่ตรงกัน"
            valid = false
        } else {
            findViewById<TextInputEditText>(R.id.tfConfirmPasswordRegister).error = null
        }
        return valid
    }
}
