/*
 * Reloads the profile once the refresh delay ends, then clears the refreshing indicator.
 */
package com.alrafen.sociabatt.view

class ProfileRefreshRunnable(private val listener: ProfileRefreshListener) : Runnable {
    override fun run() {

        if (listener.activity.b != null) {

            // With extras, the uid is read again from them; a deep link reuses the stored uid, and
            // with both set the profile is read twice.
            listener.activity.uid = listener.activity.b!!.getString("uid")

            listener.activity.readUserProfile(listener.activity.uid)
        }


        if (listener.activity.appLinkData != null) {

            listener.activity.readUserProfile(listener.activity.uid)
        }

        listener.activity.swipeRefreshProfile!!.isRefreshing = false
    }
}
