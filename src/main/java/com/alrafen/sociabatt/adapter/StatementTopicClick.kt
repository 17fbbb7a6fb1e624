package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Logs the battle title and topic, then opens that topic's battles, from the topic image of a
 * statement row.
 */
internal class StatementTopicClick(holder: BattlesListAdapter.BattleStatementViewHolder) : View.OnClickListener by RowTopicClick(holder.adapter)
