/*
 * Handles a failed notification-toggle request. It logs the Volley error, turns it into a readable
 * message through Helper.volleyHandlerErrors and shows that message in a long snackbar whose retry
 * action uses NotificationRetryClickListener.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.alrafen.sociabatt.R

class UserNotificationErrorListener(private val mContext: Context) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Log.e(VolleyHelper.TAG, "onErrorResponse turn notification Error: $error")
        val message = Helper.volleyHandlerErrors(error)
        // The cast requires the Context given to the constructor to be an Activity; any other
        // Context makes this line throw ClassCastException.
        Helper.showSnackBar(mContext as Activity, message, BaseTransientBottomBar.LENGTH_LONG, "action",
                mContext.resources.getString(R.string.lbl_retry), NotificationRetryClickListener)
    }
}
