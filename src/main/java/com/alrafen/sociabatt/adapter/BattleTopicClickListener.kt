/*
 * Logs a "battle" analytics event with the battle's title and topic name, then opens the list of
 * battles for that battle's topic.
 */
package com.alrafen.sociabatt.adapter

import android.os.Bundle
import android.view.View

import com.alrafen.sociabatt.utilities.Helper

internal class BattleTopicClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val bundle = Bundle()
        bundle.putString("battle_title", holder.adapter.battle!!.name)
        bundle.putString("topic_name", holder.adapter.battle!!.topicName)
        // The event is logged even when v is null and navigation is skipped.
        Helper.setFirebaseLogEvent("battle", bundle)
        if (v != null)
            Helper.gotoBattleByTopicActivity(v, holder.adapter.battle!!.topicId)
    }
}
