/*
 * Handles the reply to a comment removal. The progress dialog is closed first, and the JSON error
 * flag then picks either the deleted-comment text or the generic error text. The raw reply goes to
 * the callback, and the text appears in a long snackbar with a retry action.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import org.json.JSONException
import org.json.JSONObject

internal class RemoveCommentResponseListener(private val progressDialog: ProgressDialog, private val context: Context, private val callback: VolleyCallback) : Response.Listener<String> {

    override fun onResponse(response: String) {
        // Dismissing before parsing closes the dialog even when the body is not valid JSON.
        progressDialog.dismiss()
        try {
            val jObj = JSONObject(response)

            val error = jObj.getBoolean("error")

            val msg: String
            if (!error) {
                msg = context.resources.getString(R.string.msg_deleted_comment)
            } else {
                msg = context.resources.getString(R.string.msg_error_occurred)
            }
            callback.onSuccess(response)
            // context must be an Activity or the cast throws ClassCastException; the retry label
            // is null when AppController.context is null.
            Helper.showSnackBar(context as Activity, msg, Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), RemoveCommentRetryClickListener)
        } catch (e: JSONException) {
            // On a parse failure the callback is not called, but the user still sees the generic
            // error snackbar.
            e.printStackTrace()
            Helper.showSnackBar(context as Activity, context.resources.getString(R.string.msg_error_occurred), Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), RemoveCommentRetryClickListener)
        }
    }

}
