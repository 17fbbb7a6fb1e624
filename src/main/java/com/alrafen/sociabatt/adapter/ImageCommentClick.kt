package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the battle's page, where its comments are read and written, from the comment icon of an
 * image row.
 */
internal class ImageCommentClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowBattlePageClick(holder.adapter)
