package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the profile of the battle's owner from the picture of an image row; the position of the
 * row's battle is the tag of the tapped view.
 */
internal class ImageProfileClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by RowOwnerProfileClick(holder.adapter)
