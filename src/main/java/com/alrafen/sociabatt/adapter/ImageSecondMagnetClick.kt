package com.alrafen.sociabatt.adapter

import android.view.View

/**
 * Vote through the second image magnet of a feed row, the row twin of [SecondImageVoteListener]:
 * the flow of [ImageFirstMagnetClick] with side 2.
 */
internal class ImageSecondMagnetClick(holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener by ImageFirstMagnetClick(holder, 2)
