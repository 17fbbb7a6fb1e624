/*
 * Handles a failed vote request by showing the converted Volley error in a long snackbar in
 * "normal" mode, with an empty action label and VotingRetryClickListener passed in.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.BaseTransientBottomBar

class VotingErrorListener(private val mContext: Context) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

        val message = Helper.volleyHandlerErrors(error)
        // The Context passed in must be an Activity, or this cast throws ClassCastException.
        Helper.showSnackBar(mContext as Activity, message, BaseTransientBottomBar.LENGTH_LONG, "normal", "",
                VotingRetryClickListener)
    }

}
