/*
 * Ends the loading state of the profile screen reached through the listener it holds: it hides the
 * shimmer layout, shows the swipe-refresh content and stops the shimmer animation, skipping any
 * view that is null.
 */
package com.alrafen.sociabatt.view

import android.view.View

class ShimmerHideRunnable(private val listener: UserProfileResponseListener) : Runnable {
    override fun run() {

        if (listener.activity.linearLayoutShimmer != null)
            listener.activity.linearLayoutShimmer!!.visibility = View.GONE

        if (listener.activity.swipeRefreshProfile != null)
            listener.activity.swipeRefreshProfile!!.visibility = View.VISIBLE

        if (listener.activity.mShimmerViewContainer != null)
            listener.activity.mShimmerViewContainer!!.stopShimmer()
    }
}
