package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the battle's page, where its comments are read and written, from the comments label of an
 * image row.
 */
internal class ImageLblRepliesClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowBattlePageClick(holder.adapter)
