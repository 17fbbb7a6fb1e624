/*
 * Builds a link from AppConfig.APP_URL, "battle/view?bid=" and the battle's battleUid, then passes
 * it with the battle to Helper.shareBattle. If battle is null, a NullPointerException is thrown.
 */
package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper

internal class ShareClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = view.context
        val battle_link = AppConfig.APP_URL + "battle/view?bid=" + holder.outer.battle!!.battleUid
        Helper.shareBattle(context, battle_link, "", holder.outer.battle!!)
    }
}
