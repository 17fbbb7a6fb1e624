package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper

/**
 * Shares the public link of the battle of a statement row.
 */
internal class StatementShareClick(private val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = holder.adapter.battleList[v.tag as Int]
        // The path is appended without a separator, so APP_URL has to end with "/".
        val battleLink = AppConfig.APP_URL + "battle/view?bid=" + battle.battleUid
        Helper.shareBattle(v.context, battleLink, "", battle)
    }
}
