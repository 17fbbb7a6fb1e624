/*
 * Retries by always asking for "read_profile" again, even after a failed save. It does nothing
 * when the session has no user id.
 */
package com.alrafen.sociabatt.view

import android.view.View

class RetryReadSaveUserProfileClickListener(private val errorListener: ReadSaveUserProfileErrorListener)
    : View.OnClickListener {

    override fun onClick(v: View?) {
        val uid = errorListener.activity.session!!.getUserId()
        if (uid != null) {
            val postType = "read_profile"
            errorListener.activity.readSaveUserProfile(uid, postType)
        }
    }
}
