/*
 * Click handler object used as the retry action of FollowRequestErrorListener's snackbar.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

internal object FollowRequestRetryClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        // Retry does nothing
    }

}
