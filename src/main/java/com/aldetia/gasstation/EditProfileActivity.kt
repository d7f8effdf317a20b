/*
 * Lets a signed-in user edit their first name, last name and avatar, then saves them to the
 * backend at host. onCreate reads the cached user JSON from the "setting" preferences, fills the
 * fields and loads the current picture in the background. A photo taken with the camera or picked
 * from the gallery is shown at once and uploaded as Base64 by UploadImage, which keeps the reply
 * in dataImgProfile. The save button then sends the names with that uploaded path, or with the old
 * avatar if no upload has succeeded yet. A successful save writes the returned user back under
 * "user" so that later reads see it.
 */
package com.aldetia.gasstation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import unnamed.RequestHandler
import unnamed.Utility

class EditProfileActivity : AppCompatActivity() {
    /**
     * Base of every request URL; stored avatar paths are appended to it after a slash.
     */
    private val host = "http://api.example"
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells gallery and camera
     * results apart only because these two values differ.
     */
    private val SELECT_FILE = 1
    private var REQUEST_CAMERA = 0
    /**
     * Holds the "data" object of the latest successful upload and stays empty until one succeeds.
     * actionTapSaveProfile checks its length to choose between its "path" and the stored avatar.
     */
    private var dataImgProfile = JSONObject()
    /**
     * Cached user, whose "id" is needed by both save and upload, so onCreate must set it before
     * any button can act.
     */
    private lateinit var dataUser: JSONObject
    /**
     * One spinner shared by both network tasks: each shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private lateinit var hud:KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        hud= KProgressHUD(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        hud.setDimAmount(0.5f)
        // The user is read back as the JSON string that a successful save stores under "user"; the
        // default is an empty string.
        val appPref = this.application.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val user  = appPref.getString("user", "")
        val gson = Gson()
        dataUser = gson.fromJson<JSONObject>(user,JSONObject::class.java)
        val edFirstname : EditText = findViewById(R.id.tfFirstnameProfile)
        // A missing or null name key shows as an empty field rather than the text "null".
        edFirstname.setText(if(dataUser.isNull("first_name"))"" else dataUser.getString("first_name"))
        val edLastname : EditText = findViewById(R.id.tfLastnameProfile)
        edLastname.setText(if(dataUser.isNull("last_name"))"" else dataUser.getString("last_name"))
        val imgProfile: CircleImageView = findViewById(R.id.imgProfile)
        // An avatar path from the backend takes priority and facebook_id is only the fallback;
        // with neither, the layout's own image stays.
        if (!dataUser.isNull("avatar")) {
            val urlImage = "$host/" + dataUser.getString("avatar")
            DownloadImageTask(imgProfile).execute(urlImage)
        } else if (!dataUser.isNull("facebook_id")) {
            val urlImage = String.format("https://graph.facebook.com/" + dataUser.getString("facebook_id") + "/picture?type=large")
            DownloadImageTask(imgProfile).execute(urlImage)
        }

        val btnSelectImg: Button = findViewById(R.id.btnSelectImgProfile)
        btnSelectImg.setOnClickListener { actionTapBtnSelectImageProfile() }

        val btnSave :Button = findViewById(R.id.btnSaveProfile)
        btnSave.setOnClickListener { actionTapSaveProfile() }
        hideSoftKeyBoard()
    }
    private fun hideSoftKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored, so neither the
        // shown image nor dataImgProfile changes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data)
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data!!)
        }
    }
    /**
     * Sends the current field values, so a newly picked image reaches the profile only if its
     * upload finished before this tap.
     */
    private fun actionTapSaveProfile() {
        val userID = dataUser.getInt("id")
        // Names are URL-encoded for the query string; for example "Ann Lee" becomes "Ann+Lee".
        val firstname = URLEncoder.encode(findViewById<EditText>(R.id.tfFirstnameProfile).text.toString(), "UTF-8")
        val lastname= URLEncoder.encode(findViewById<EditText>(R.id.tfLastnameProfile).text.toString(), "UTF-8")
        val img = if(dataImgProfile.length()==0){dataUser.optString("avatar")}else{dataImgProfile.getString("path")}

        // For id 7 this gives host +
        // "/user/update?id=7&first_name=Ann+Lee&last_name=...&avatar=..." and is sent as a plain
        // GET.
        val urlSaveProfile ="$host/user/update?id=$userID&first_name=$firstname&last_name=$lastname&avatar=${img}"


        // Declared locally so it can capture urlSaveProfile and reach the activity's hud and
        // preferences.
        @SuppressLint("StaticFieldLeak")
        class UpdateProfileService : AsyncTask<Void, Void, Message>() {
            override fun onPreExecute() {
                super.onPreExecute()
                hud.show()
            }

            /**
             * Runs on a worker thread and uses Message only as a holder: what 1 carries the
             * response body, what 0 carries error text for the dialog.
             */
            override fun doInBackground(vararg voids: Void): Message {
                val okHttpClient = OkHttpClient()
                val request = Request.Builder()
                        .url(urlSaveProfile)
                        .build()

                val message = Message()
                try {
                    val response = okHttpClient.newCall(request).execute()

                    if (response.isSuccessful) {
                        message.what = 1
                        message.obj = response.body()!!.string()
                    } else {
                        message.what = 0
                        // For example an HTTP 500 reply gives "Not Success\ncode : 500".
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

            override fun onPostExecute(result: Message) {
                super.onPostExecute(result)
                hud.dismiss()
                if (result.what == 1) {
                    val jsonData = result.obj as String
                    val jObject = backendReply(jsonData)

                    // On success the returned "data" replaces the cached user, so the next
                    // onCreate shows the new names.
                    if (jObject.getBoolean("success")) {
                        val jUser = Gson().toJson(jObject.getJSONObject("data"))
                        val userPreference = this@EditProfileActivity.application.getSharedPreferences("setting", Context.MODE_PRIVATE)
                        val editAppPref = userPreference.edit()
                        editAppPref.putString("user", jUser)
                        // commit writes synchronously, so the preference is stored before the
                        // dialog appears.
                        editAppPref.commit()
                        showAlertDialogMessage("แก้ไขข้อมูลสำเร็จ")

                    } else {
                        var message = ""
                        // an empty "data" ({} or []) means the error text is in "desc"
                        if(jObject.get("data").toString().length==2){
                            message = jObject.getString("desc")
                        }else {
                            // Otherwise "data" maps each field name to an array of messages, and
                            // every message gets its own line.
                            val dataErr = jObject.getJSONObject("data")
                            for (key in dataErr.keys()) {
                                val jArray = dataErr.getJSONArray(key)
                                for (i in 0..(jArray.length() - 1)) {
                                    message += (jArray.getString(i) + "\n")
                                }
                            }
                        }
                        showAlertDialogMessage(message, "พบข้อผิดพลาด!!")
                    }
                } else {
                    showAlertDialogMessage(result.obj.toString(), "พบข้อผิดพลาด!!")
                }
                // Returns the Message to the pool; result.obj must not be read after this.
                result.recycle()
            }

            /**
             * The title defaults to empty, which success messages use.
             */
            private fun showAlertDialogMessage(message: String, title: String = "") {
                val alertDialogBuilder = AlertDialog.Builder(this@EditProfileActivity)
                alertDialogBuilder.setTitle(title)
                alertDialogBuilder.setMessage(message)
                alertDialogBuilder.setPositiveButton("ok", DialogInterface.OnClickListener { dialogInterface : DialogInterface, i : Int ->
                    dialogInterface.dismiss()
                })
                // Create the AlertDialog
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
        UpdateProfileService().execute()
    }

    private fun actionTapBtnSelectImageProfile() {
        // The tapped row is matched by its label text, so the labels in this array and in the
        // comparisons below must stay identical; the third row only closes the dialog.
        val items = arrayOf<CharSequence>("ภาพถ่าย", "เลือกจากแกลเลอรี", "ยกเลิก")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("เพิ่มรูปภาพ")
        builder.setItems(items) { dialog : DialogInterface, item : Int ->
            val result = Utility.checkPermission(this@EditProfileActivity)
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

    private fun galleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE)
    }

    private fun cameraIntent() {
        // No output file is given, so the camera app returns only a small bitmap in the "data"
        // extra, which onCaptureImageResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun onCaptureImageResult(data: Intent) {
        val thumbnail = data.extras!!.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        // Encodes the thumbnail as JPEG at quality 90 for a copy in external storage, named by the
        // current milliseconds plus ".jpg".
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        val destination = File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis().toString() + ".jpg")

        // Write failures are only printed. The thumbnail is still shown and uploaded, because the
        // upload re-encodes the bitmap itself rather than reading this file.
        try {
            destination.createNewFile()
            FileOutputStream(destination).use { fo -> fo.write(bytes.toByteArray()) }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        findViewById<CircleImageView>(R.id.imgProfile).setImageBitmap(thumbnail)
        uploadImage(thumbnail)
    }

    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // An image that can't be read leaves the profile as it was.
        if (bm == null) return
        findViewById<CircleImageView>(R.id.imgProfile).setImageBitmap(bm)
        uploadImage(bm)
    }

    private fun uploadImage(img: Bitmap) {
        UploadImage(img).execute()
    }

    @SuppressLint("StaticFieldLeak")
    private inner class UploadImage(internal var bmImage: Bitmap) : AsyncTask<Bitmap, Void, String>() {

        var rh = RequestHandler()
        override fun onPreExecute() {
            super.onPreExecute()
            hud.show()
        }

        override fun doInBackground(vararg params: Bitmap): String {
            val uploadImage = getStringImage(bmImage)

            val data = HashMap<String, String>()
            data.put("image", uploadImage)
            // "owner" ties the uploaded image to the cached user's id.
            data.put("owner", dataUser.getInt("id").toString())
            data.put("ext", "JPEG")
            Log.d("upload ",data.toString())
            val strURL = String.format("%s/upload/imagebase64",host)
            // Posts the map as form fields and returns the reply text, which onPostExecute then
            // parses through backendReply.
            return rh.sendPostRequest(strURL, data)

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            hud.dismiss()

            val jsonData = result!!
            Log.d("image upload",jsonData)
            val jObject = backendReply(jsonData)

            if (jObject.getBoolean("success")) {
                // Replaces any earlier upload, so only the latest path is sent on save.
                dataImgProfile = jObject.getJSONObject("data")
                Log.d("upload",dataImgProfile.getString("path"))

            } else {
                var message = ""
                // an empty "data" ({} or []) means the error text is in "desc"
                if(jObject.get("data").toString().length==2){
                    message = jObject.getString("desc")
                }else {
                    val dataErr = jObject.getJSONObject("data")
                    for (key in dataErr.keys()) {
                        val jArray = dataErr.getJSONArray(key)
                        for (i in 0..(jArray.length() - 1)) {
                            // Unlike the save dialog, messages here are joined with no separator
                            // and shown in a short toast.
                            message += jArray.getString(i)
                        }
                    }
                }
                Toast.makeText(this@EditProfileActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Encodes the bitmap as JPEG at quality 100 and then as Base64; DEFAULT mode wraps the
         * output into lines of 76 characters.
         */
        fun getStringImage(bmp: Bitmap): String {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val imageBytes = baos.toByteArray()
            return Base64.encodeToString(imageBytes, Base64.DEFAULT)
        }
    }
    /**
     * Fetches the image at one URL off the main thread and shows it in the given view.
     */
    private inner class DownloadImageTask(internal var bmImage: ImageView) : AsyncTask<String, Void, Bitmap?>() {
        protected override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val inStream = URL(urldisplay).openStream()
                bitmap = inStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Error", e.toString())
                e.printStackTrace()
            }
            return bitmap

        }

        override fun onPostExecute(result: Bitmap?) {
            // A null result clears the view's image, so a failed download leaves the view empty.
            bmImage.setImageBitmap(result)
            // Looks up the transparent colour resource by its name string.
            val colorResource = resources.getIdentifier(
                    "@android:color/transparent", null, packageName)
            // setBackground only exists from API 16, so older devices take the other branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bmImage.setBackground(resources.getDrawable(colorResource))
            } else {
                bmImage.setBackgroundColor(android.R.color.transparent)
            }
        }
    }
}
