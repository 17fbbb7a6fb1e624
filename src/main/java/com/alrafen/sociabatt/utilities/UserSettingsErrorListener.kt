/*
 * Handles a failed settings request by turning the Volley error into a message and showing it in a
 * long snackbar with a retry action wired to SettingsRetryClickListener.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.alrafen.sociabatt.R

class UserSettingsErrorListener(private val mContext: Context) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        val message = Helper.volleyHandlerErrors(error)
        // mContext must be an Activity, or this cast throws ClassCastException.
        Helper.showSnackBar(mContext as Activity, message, BaseTransientBottomBar.LENGTH_LONG, "action",
                mContext.resources.getString(R.string.lbl_retry), SettingsRetryClickListener)
    }
}
