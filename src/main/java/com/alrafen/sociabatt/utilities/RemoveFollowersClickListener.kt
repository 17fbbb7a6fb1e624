/*
 * Click handler with an empty body, set as the snackbar action by RemoveFollowersErrorListener.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object RemoveFollowersClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        //do nothing
    }
}
