/*
 * Handles a failed profile read or save by hiding the progress bar and the edit layout. It then
 * shows a snackbar that stays until dismissed, and its retry action reloads the profile through
 * RetryReadSaveUserProfileClickListener.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

/**
 * The activity is internal so the retry listener can reach it through this object.
 */
class ReadSaveUserProfileErrorListener(internal val activity: EditUserProfileActivity)
    : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val messageError = Helper.volleyHandlerErrors(error)
        activity.pBar?.visibility = View.GONE
        activity.linearEditActivity?.visibility = View.GONE

        Helper.showSnackBar(activity, messageError, Snackbar.LENGTH_INDEFINITE,
                "action", activity.applicationContext.resources.getString(R.string.lbl_retry),
                RetryReadSaveUserProfileClickListener(this))
    }
}
