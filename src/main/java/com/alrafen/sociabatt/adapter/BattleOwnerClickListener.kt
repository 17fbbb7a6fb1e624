/*
 * Sends a click on the owner view to that battle owner's profile, reading the owner id from the
 * holder's adapter.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import com.alrafen.sociabatt.utilities.Helper

/**
 * Start profile intent
 */
internal class BattleOwnerClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    /**
     * The adapter's battle must be set before any click, or the !! throws.
     */
    override fun onClick(v: View?) {
        if (v != null)
            Helper.gotoUserProfileActivity(v, holder.adapter.battle!!.userId)
    }
}
