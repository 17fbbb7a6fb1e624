/*
 * Sends a click to Helper.gotoFullBattleImageActivity with the adapter's current battle and the
 * value 1; nothing happens while the adapter has no battle.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import com.alrafen.sociabatt.utilities.Helper

internal class FirstImageClickListener constructor(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        val battle = this.holder.adapter.battle
        if (null != battle) {
            Helper.gotoFullBattleImageActivity(view!!, battle, 1)
        }
    }
}
