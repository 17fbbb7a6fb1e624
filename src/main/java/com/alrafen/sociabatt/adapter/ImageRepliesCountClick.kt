package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the battle's page, where its comments are read and written, from the comment count of an
 * image row.
 */
internal class ImageRepliesCountClick(private val holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoSingleBattle(v, holder.adapter.battleList[v.tag as Int].battleId)
    }
}
