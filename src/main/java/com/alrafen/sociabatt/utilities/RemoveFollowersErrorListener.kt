/*
 * Turns a Volley failure into a long snackbar that shows the handled error text, with a retry
 * label whose click runs no code.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

class RemoveFollowersErrorListener( private val context: Context) :
    Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {

        // The !! requires the helper to return text, because a null result throws
        // NullPointerException.
        val message: String = Helper.volleyHandlerErrors(e)!!
        // The context must be an Activity, or the cast throws ClassCastException.
        Helper.showSnackBar(context as Activity, message, Snackbar.LENGTH_LONG, "normal", AppController.context?.resources?.getString(R.string.lbl_retry), RemoveFollowersClickListener)

    }

}
