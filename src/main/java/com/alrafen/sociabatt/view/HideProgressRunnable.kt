/*
 * Ends the loading state of the edit screen: hides the progress bar, shows the form, rebuilds the
 * options menu and re-enables input.
 */
package com.alrafen.sociabatt.view

import android.view.View

internal class HideProgressRunnable(private val outer: ReadSaveUserProfileListener) : Runnable {
    override fun run() {
        outer.activity.pBar?.visibility = View.GONE
        outer.activity.linearEditActivity?.visibility = View.VISIBLE
        outer.activity.invalidateOptionsMenu()
        outer.activity.setEnable(true)
    }
}
