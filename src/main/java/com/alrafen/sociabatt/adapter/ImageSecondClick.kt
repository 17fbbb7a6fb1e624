package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Opens the two images of an image row's battle full screen, starting with the second one: the
 * flow of [ImageFirstClick] with image 2.
 */
internal class ImageSecondClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by ImageFirstClick(holder, 2)
