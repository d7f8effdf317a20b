/*
 * Checks both storage permissions together. When either is missing, it starts the system
 * permission request from the given activity.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Storage permission check for picking or taking photos.
 */
object Utility {
    /**
     * Request code 123, which the activity's onRequestPermissionsResult receives for the storage
     * request.
     */
    const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123

    /**
     * True when the app may read and write external storage; otherwise asks for it and answers false.
     */
    @JvmStatic
    fun checkPermission(context: Context): Boolean {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        // The context must be an Activity or the cast throws. The caller learns the outcome later,
        // through the permission result callback.
        ActivityCompat.requestPermissions(context as Activity, permissions, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        return false
    }
}
