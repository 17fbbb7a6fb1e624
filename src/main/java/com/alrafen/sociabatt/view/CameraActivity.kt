/*
 * Keeps the path and URI of a captured photo across activity recreation. onSaveInstanceState
 * writes each value into the Bundle only when it is set. onRestoreInstanceState reads back only
 * the keys that are present and parses the URI from its stored string.
 */
package com.alrafen.sociabatt.view

import android.net.Uri
import android.os.Bundle

class CameraActivity : BaseActivity() {
    private var currentPhotoPath: String? = null
    private var capturedImageURI: Uri? = null

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (currentPhotoPath != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, currentPhotoPath)
        }
        if (capturedImageURI != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY,
                    capturedImageURI!!.toString())
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            currentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY)
        }
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
            capturedImageURI = Uri.parse(
                    savedInstanceState.getString(CAPTURED_PHOTO_URI_KEY))
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    companion object {
        /**
         * These strings are the Bundle keys used for saving and restoring. Changing them means
         * state saved under the old keys is not found on restore.
         */
        private const val CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath"
        private const val CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI"
    }
}
