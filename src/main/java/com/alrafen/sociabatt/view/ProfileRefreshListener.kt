/*
 * On swipe-to-refresh, waits 2000 ms, then runs ProfileRefreshRunnable to reload the profile and
 * stop the spinner.
 */
package com.alrafen.sociabatt.view

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ProfileRefreshListener(val activity: UserProfileActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {

        activity.swipeRefreshProfile!!.postDelayed(ProfileRefreshRunnable(this), 2000)
    }
}
