/*
 * Replaces the shimmer loading placeholder with the battle content and shows the background
 * overlay with a fully transparent foreground (alpha 0).
 */
package com.alrafen.sociabatt.view

import android.view.View

internal class ShowBattleRunnable(val outer: ReadSingleBattleListener) :
    Runnable {
    override fun run() {
        outer.activity.linearLayoutShimmer?.visibility = View.GONE
        outer.activity.mShimmerViewContainer?.stopShimmer()
        outer.activity.relativeLayout?.visibility = View.VISIBLE
        outer.activity.backgroundOverlay?.visibility = View.VISIBLE
        outer.activity.backgroundOverlay?.foreground?.alpha = 0
    }
}
