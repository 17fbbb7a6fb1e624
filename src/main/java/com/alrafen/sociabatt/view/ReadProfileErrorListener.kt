/*
 * Handles a failed profile read: it turns the Volley error into a message through Helper, stops
 * and hides the loading shimmer, and shows a snackbar whose retry action runs RetryClickListener
 * with this listener.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

class ReadProfileErrorListener(val activity: UserProfileActivity) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

        // volley http error response
        val errorHandler = Helper.volleyHandlerErrors(error)

        // Each shimmer view may be null, so it is checked before being touched.
        if (activity.mShimmerViewContainer != null)
            activity.mShimmerViewContainer!!.stopShimmer()

        if (activity.linearLayoutShimmer != null)
            activity.linearLayoutShimmer!!.visibility = View.GONE

        // LENGTH_INDEFINITE keeps the message on screen until the user acts or it is dismissed.
        Helper.showSnackBar(activity, errorHandler, Snackbar.LENGTH_INDEFINITE, "action",
                activity.applicationContext.resources.getString(R.string.lbl_retry),
                RetryClickListener(this))
    }
}
