package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Logs the battle title and topic, then opens that topic's battles, from the topic image of an
 * image row.
 */
internal class ImageTopicClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowTopicClick(holder.adapter)
