package com.alrafen.sociabatt.utilities

import android.view.View

/**
 * The retry action of the approve/decline error snackbar. Tapping it does nothing.
 */
internal object ApproveDeclineFollowersRetryClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
