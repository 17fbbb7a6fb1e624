package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the battle's page, where its comments are read and written, from the comment count of a
 * statement row.
 */
internal class StatementRepliesCountClick(private val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoSingleBattle(v, holder.adapter.battleList[v.tag as Int].battleId)
    }
}
