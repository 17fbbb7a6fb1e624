/*
 * Click handler that tells the Play app update manager to finish installing an already downloaded
 * update.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.google.android.play.core.appupdate.AppUpdateManager

class CompleteUpdateClickListener(
    private val appUpdateManager: AppUpdateManager
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        appUpdateManager.completeUpdate()
    }
}
