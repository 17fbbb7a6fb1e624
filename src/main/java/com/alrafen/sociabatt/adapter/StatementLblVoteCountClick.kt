package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the vote list of the battle from the votes label of a statement row; the host screen's
 * name goes as nameActivity.
 */
internal class StatementLblVoteCountClick(private val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoVoteListActivity(v, holder.adapter.battleList, v.tag as Int, v.context.javaClass.simpleName)
    }
}
