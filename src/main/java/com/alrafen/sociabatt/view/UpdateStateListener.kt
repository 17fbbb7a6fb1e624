/*
 * Receives install-state callbacks from Play Core's AppUpdateManager and acts on just two
 * statuses, DOWNLOADING and DOWNLOADED. Any other status, such as INSTALLING or FAILED, passes
 * through both checks with no effect. The two checks are independent, so each callback reads the
 * status twice. The prompt is attached to the activity's root content view, so it appears over
 * whatever layout that activity has loaded.
 */
package com.alrafen.sociabatt.view

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.alrafen.sociabatt.R

/**
 * Shows a restart prompt once an update has finished downloading; CompleteUpdateClickListener gets
 * this listener's appUpdateManager.
 */
internal class UpdateStateListener(private val activity: MainActivity, val appUpdateManager: AppUpdateManager) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            // Download progress is read but not shown
            val bytesDownloaded = state.bytesDownloaded()
            val totalBytesToDownload = state.totalBytesToDownload()
        }
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or replaced, so the
        // restart offer does not time out before the user sees it.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            val snackBar =
                Snackbar.make(activity.findViewById<View>(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
            snackBar.setAction("RESTART", CompleteUpdateClickListener(appUpdateManager))
            snackBar.setActionTextColor(activity.getResources().getColor(R.color.blue_grey_700))
            snackBar.show()
        }
    }
}
