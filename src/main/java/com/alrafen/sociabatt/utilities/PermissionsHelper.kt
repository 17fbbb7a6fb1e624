package com.alrafen.sociabatt.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Storage and camera permissions needed before an image is picked or taken.
 */
object PermissionsHelper {

    const val REQUEST_MULTIPLE_PERMISSIONS = 124

    // From Android 13 the platform grants images through READ_MEDIA_IMAGES and no longer grants
    // the storage permissions to this app.
    private val PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.CAMERA
    ) else arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )

    /**
     * True when every permission is already granted. Otherwise the missing ones are requested
     * from the activity and false is returned, so the caller waits for the user's next tap.
     */
    fun requestMultiplePermissions(context: Context, activity: Activity): Boolean {
        val missing = PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_MULTIPLE_PERMISSIONS)
        return false
    }
}
