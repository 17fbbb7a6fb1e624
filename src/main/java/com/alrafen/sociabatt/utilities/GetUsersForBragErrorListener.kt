/*
 * Shows a Volley error from the brag request in a long snackbar of style "action", with
 * GetUsersForBragRetryClickListener as its retry action.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R

internal class GetUsersForBragErrorListener(private val context: Context) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // The message is passed on without !!, so a null result reaches showSnackBar; context must
        // be an Activity or the cast throws.
        val message = Helper.volleyHandlerErrors(error)
        Helper.showSnackBar(context as Activity, message, Snackbar.LENGTH_LONG, "action", context.resources.getString(R.string.lbl_retry), GetUsersForBragRetryClickListener)

    }

}
