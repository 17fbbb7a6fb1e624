package com.alrafen.sociabatt.utilities

import android.app.ProgressDialog
import android.content.Context

/**
 * Blocking progress dialogs shown while a request runs; the caller dismisses them.
 */
object ProgressDialogsUtils {

    /**
     * Shows and returns a spinner with the message that the back key cannot close.
     */
    @Suppress("DEPRECATION")
    fun showSpinnerProgressDialog(context: Context, message: String): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(message)
        progressDialog.setCancelable(false)
        progressDialog.show()
        return progressDialog
    }
}
