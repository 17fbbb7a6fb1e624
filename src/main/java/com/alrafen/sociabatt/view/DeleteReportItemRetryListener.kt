/*
 * Retry action on the delete-failure snackbar; its onClick does nothing.
 */
package com.alrafen.sociabatt.view

import android.view.View

object DeleteReportItemRetryListener : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
