package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the vote list of the battle from the vote count of an image row; the host screen's name
 * goes as nameActivity.
 */
internal class ImageVoteCountClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowVoteListClick(holder.adapter)
