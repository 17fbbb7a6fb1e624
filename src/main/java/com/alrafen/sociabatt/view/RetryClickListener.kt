/*
 * Retry action for the profile-read error snackbar; it repeats the reload steps of
 * ProfileRefreshRunnable, taking the uid from the extras when they exist, but does not touch the
 * refresh indicator.
 */
package com.alrafen.sociabatt.view

import android.view.View

class RetryClickListener(private val listener: ReadProfileErrorListener) : View.OnClickListener {
    override fun onClick(v: View?) {

        if (listener.activity.b != null) {

            listener.activity.uid = listener.activity.b!!.getString("uid")

            listener.activity.readUserProfile(listener.activity.uid)
        }


        if (listener.activity.appLinkData != null) {

            listener.activity.readUserProfile(listener.activity.uid)
        }
    }
}
