/*
 * Handles a failed Volley request by closing the progress dialog it was given and showing the text
 * from Helper.volleyHandlerErrors as a long toast.
 */
package com.alrafen.sociabatt.utilities

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class RemoveCommentErrorListener(private val progressDialog: ProgressDialog, private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        val message: String? = Helper.volleyHandlerErrors(e)
        // The dialog is dismissed before the toast so the progress spinner does not stay up behind
        // the error message.
        progressDialog.dismiss()
        Helper.showToast(context, message, Toast.LENGTH_LONG)
    }

}
