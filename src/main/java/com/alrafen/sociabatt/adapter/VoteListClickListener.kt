/*
 * Opens the vote list for the adapter's single battle, passing an empty list when that battle is
 * null, then clears the adapter's battle list and finishes the activity when a view is given.
 */
package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.Helper

class VoteListClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val tempList = ArrayList<Battle?>()
        tempList.add(holder.adapter.battle)
        v?.let {
            Helper.gotoVoteListActivity(it, tempList.filterNotNull(), 0,
                    "NewSingleBattleActivity")
        }
        holder.adapter.battleList!!.clear()
        v?.let { Helper.finishActivity(it) }

    }
}
