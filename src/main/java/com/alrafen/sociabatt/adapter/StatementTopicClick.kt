package com.alrafen.sociabatt.adapter

import android.os.Bundle
import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Logs the battle title and topic, then opens that topic's battles, from the topic image of a
 * statement row.
 */
internal class StatementTopicClick(private val holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = holder.adapter.battleList[v.tag as Int]
        val bundle = Bundle()
        bundle.putString("battle_title", battle.name)
        bundle.putString("topic_name", battle.topicName)
        Helper.setFirebaseLogEvent("battle", bundle)
        Helper.gotoBattleByTopicActivity(v, battle.topicId)
    }
}
