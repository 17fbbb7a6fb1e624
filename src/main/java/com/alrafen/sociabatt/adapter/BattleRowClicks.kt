package com.alrafen.sociabatt.adapter

import android.os.Bundle
import android.view.View
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper

/*
 * The taps that the image rows and the statement rows of [BattlesListAdapter] share. The battle is
 * the one at the position held in the tag of the tapped view; the Image* and Statement* click
 * classes delegate to these.
 */

/**
 * Opens the battle's page, where its comments are read and written.
 */
internal class RowBattlePageClick(private val adapter: BattlesListAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoSingleBattle(v, adapter.battleList[v.tag as Int].battleId)
    }
}

/**
 * Opens the profile of the battle's owner.
 */
internal class RowOwnerProfileClick(private val adapter: BattlesListAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoUserProfileActivity(v, adapter.battleList[v.tag as Int].userId)
    }
}

/**
 * Opens the vote list of the battle; the host screen's name goes as nameActivity.
 */
internal class RowVoteListClick(private val adapter: BattlesListAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoVoteListActivity(v, adapter.battleList, v.tag as Int, v.context.javaClass.simpleName)
    }
}

/**
 * Shares the public link of the battle.
 */
internal class RowShareClick(private val adapter: BattlesListAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = adapter.battleList[v.tag as Int]
        // The path is appended without a separator, so APP_URL has to end with "/".
        val battleLink = AppConfig.APP_URL + "battle/view?bid=" + battle.battleUid
        Helper.shareBattle(v.context, battleLink, "", battle)
    }
}

/**
 * Logs the battle title and topic, then opens that topic's battles.
 */
internal class RowTopicClick(private val adapter: BattlesListAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = adapter.battleList[v.tag as Int]
        val bundle = Bundle()
        bundle.putString("battle_title", battle.name)
        bundle.putString("topic_name", battle.topicName)
        Helper.setFirebaseLogEvent("battle", bundle)
        Helper.gotoBattleByTopicActivity(v, battle.topicId)
    }
}
