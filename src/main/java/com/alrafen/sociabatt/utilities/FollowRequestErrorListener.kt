/*
 * Turns a Volley error into text with Helper.volleyHandlerErrors and shows it in a long snackbar,
 * whose retry action is wired to FollowRequestRetryClickListener.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

internal class FollowRequestErrorListener(private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // The !! throws NullPointerException on a null message; the cast below throws
        // ClassCastException if context is not an Activity.
        val message = Helper.volleyHandlerErrors(error)!!
        Helper.showSnackBar(context as Activity, message, Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), FollowRequestRetryClickListener)
    }
}
