package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Shares the public link of the battle of an image row.
 */
internal class ImageShareClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowShareClick(holder.adapter)
