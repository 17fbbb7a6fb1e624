/*
 * Sends an avatar click to the profile of the battle's owner, whose id is read from the holder's
 * adapter at click time.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import com.alrafen.sociabatt.utilities.Helper

/**
 * Start Profile Intent
 */
internal class BattleAvatarClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    /**
     * The adapter's battle must be set before any click, or the !! throws.
     */
    override fun onClick(v: View?) {
        if (v != null)
            Helper.gotoUserProfileActivity(v, holder.adapter.battle!!.userId)
    }
}
