package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the profile of the battle's owner from the picture of a statement row; the position of the
 * row's battle is the tag of the tapped view.
 */
internal class StatementProfileClick(private val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoUserProfileActivity(v, holder.adapter.battleList[v.tag as Int].userId)
    }
}
