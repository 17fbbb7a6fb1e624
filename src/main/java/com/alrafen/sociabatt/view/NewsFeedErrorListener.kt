package com.alrafen.sociabatt.view

import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

class NewsFeedErrorListener(val activity: MainActivity) :
        Response.ErrorListener {

    /**
     * Retry always reloads the first page (page 0, not load-more) for the session user, whichever
     * page failed.
     */
    override fun onErrorResponse(error: VolleyError) {
        val message = Helper.volleyHandlerErrors(error)
        Helper.showSnackBar(activity, message, Snackbar.LENGTH_LONG, "action",
                activity.applicationContext.resources.getString(R.string.lbl_retry),
                View.OnClickListener {
                    activity.loadNewsFeedActivity(activity.session!!.userId.toString(), false, 0)
                })
    }
}
