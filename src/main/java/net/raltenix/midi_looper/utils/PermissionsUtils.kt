/*
 * Checks and requests the external storage read and write permissions for MainActivity.
 * isStoragePermissionGranted reports whether both are held and can trigger the system request,
 * tagged with a request code the caller picks. The public requestPermissionsStorage overload
 * always sends the code that opens no screen.
 */
package net.raltenix.midi_looper.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat

import net.raltenix.midi_looper.MainActivity

object PermissionsUtils {

    /**
     * Both permissions are requested together in one call.
     */
    private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun requestPermissionsStorage(activity: MainActivity?, requestCode: Int) {
        activity?.let {
            ActivityCompat.requestPermissions(
                it,
                PERMISSIONS_STORAGE,
                requestCode
            )
        }
    }

    fun isStoragePermissionGranted(activity: MainActivity?, requestCode: Int?, autoRequest: Boolean): Boolean {
        // Below API 23 (M), or when activity is null, no check is made and the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            val writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                if (autoRequest) {
                    // A missing request code falls back to the code that opens no screen on grant.
                    requestPermissionsStorage(activity, requestCode ?: MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE)
                }
                // The method returns false even when it issues a request, because the user's
                // answer arrives later through the activity's permission result callback.
                return false
            }
        }
        return true
    }

    /**
     * This public overload always uses the request code that opens no screen on grant.
     */
    fun requestPermissionsStorage(activity: MainActivity?) {
        requestPermissionsStorage(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE)
    }
}
