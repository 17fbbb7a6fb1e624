/*
 * Provides the single shared click handler that UserNotificationErrorListener attaches to its
 * snackbar retry action.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object NotificationRetryClickListener: View.OnClickListener{
    override fun onClick(v: View) {
    }
}
