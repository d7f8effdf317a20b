/*
 * Sends a request to a given URL on a background thread and reports the outcome to the user in an
 * alert dialog. onPreExecute shows the activity's hud. doInBackground runs the OkHttp call and
 * packs the result into a Message: what 1 with the body text, or what 0 with an error text.
 * onPostExecute hides the hud, parses the reply and picks the dialog text. The activity's
 * dataLocation decides both the success wording and whether pressing ok closes the activity.
 */
package com.aldetia.gasstation

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Message
import android.support.v7.app.AlertDialog
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class CreateLocationService(private val activity: AddLocationActivity,private val urlCreateLocation: String):AsyncTask<Void, Void, Message>(){

    override fun onPreExecute() {
        super.onPreExecute()
        this.activity.hud.show()
    }

    override fun doInBackground(vararg voids: Void?): Message {
        val okHttpClient = OkHttpClient()
        val builder = Request.Builder()
        val request = builder.url(this.urlCreateLocation).build()
        val message = Message()
        try {
            // execute() is synchronous, which is why the call is made in doInBackground rather
            // than on the UI thread.
            val response: Response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful){
                message.what = 1
                // string() reads the whole body into memory and closes the response.
                message.obj = response.body()!!.string()
            }else{
                message.what = 0
                message.obj = "Not Successcode : " + response.code()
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
    override fun onPostExecute(result: Message) {
        super.onPostExecute(result)
        this.activity.hud.dismiss()
        if (result.what == 1) {
            val jsonData = result.obj as String
            val jObject = backendReply(jsonData)
            if(jObject.getBoolean("success")){
                // A non-empty dataLocation selects the edit-success text, and an empty one selects
                // the add-success text.
                if(activity.dataLocation.length()!=0){
                    showAlertDialogMessage("แก้ไขข้อมูลสำเร็จ")
                }else{
                    showAlertDialogMessage("เพิ่มสถานที่สำเร็จ")
                }

            }else{
                var err= ""
                // an empty "data" ("{}" or "[]") means the error is given in "desc"
                if(jObject.get("data").toString().length==2) {
                    err = jObject.getString("desc")
                }else{
                    // Each key maps to an array of messages, and all of them are joined with no
                    // separator; for example {"name":["a","b"]} yields "ab".
                    val jsonObjectData = jObject.getJSONObject("data")
                    val keys  = jsonObjectData.keys()
                    while(keys.hasNext()) {
                        val key = keys.next()
                        val aryJson = jsonObjectData.getJSONArray(key)
                        val length = aryJson.length() -1
                        for (n in 0..length){
                            err += aryJson.getString(n)
                            if(n==length){
                                break
                            }
                        }
                    }
                }
                showAlertDialogMessage(err,"พบข้อผิดพลาด!!")
            }
        }else{
            showAlertDialogMessage(result.obj.toString(),"พบข้อผิดพลาด!!")
        }
        // Returns the Message to Android's pool after its fields have been read.
        result.recycle()
    }

    private fun showAlertDialogMessage(message: String, title: String = ""){
        val alertDialogBuilder = AlertDialog.Builder(this.activity)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton("ok") { dialog, which ->
            if(activity.dataLocation.length()==0) {
                activity.finish()
            }
            dialog.dismiss()
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

}
