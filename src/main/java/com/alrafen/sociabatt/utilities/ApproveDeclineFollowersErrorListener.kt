/*
 * Turns a Volley error into text with Helper.volleyHandlerErrors and shows it in a long snackbar,
 * whose retry action is wired to ApproveDeclineFollowersRetryClickListener.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

internal class ApproveDeclineFollowersErrorListener(private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // The !! throws NullPointerException when the helper returns null, and the snackbar is
        // then never shown.
        val message = Helper.volleyHandlerErrors(error)!!
        // context must be an Activity or the cast throws ClassCastException; the label is null
        // when AppController.context is null.
        Helper.showSnackBar(context as Activity, message, Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), ApproveDeclineFollowersRetryClickListener)
    }
}
