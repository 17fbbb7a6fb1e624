/*
 * Handles a failed news feed request. It turns the Volley error into a message, hides whichever
 * loading indicator matches the request mode, and shows a long snackbar with a retry action.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

class NewsFeedErrorListener(val activity: MainActivity, private val isLoadMore: Boolean, private val page: Int) :
        Response.ErrorListener {

    /**
     * Retry asks again for the page that failed, in the same loading mode, for the session user.
     */
    override fun onErrorResponse(error: VolleyError) {
        val message = Helper.volleyHandlerErrors(error)
        // An initial load swaps the shimmer placeholder for the list, while a load-more only hides
        // the bottom progress bar.
        if (!isLoadMore) {
            activity.linearLayoutShimmer?.visibility = View.GONE
            activity.recyclerView?.visibility = View.VISIBLE
            activity.mShimmerViewContainer?.stopShimmer()
        } else {
            activity.pBar?.visibility = View.GONE
        }
        Helper.showSnackBar(activity, message, Snackbar.LENGTH_LONG, "action",
                activity.applicationContext.resources.getString(R.string.lbl_retry),
                View.OnClickListener {
                    activity.loadNewsFeedActivity(activity.session!!.userId.toString(), isLoadMore, page)
                })
    }
}
