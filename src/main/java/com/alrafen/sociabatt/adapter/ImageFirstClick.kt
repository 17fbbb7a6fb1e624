package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the two images of an image row's battle full screen, starting with image [side], 1 for
 * the first one (see [ImageSecondClick] for the second).
 */
internal class ImageFirstClick(private val holder: BattlesListAdapter.BattleImageViewHolder, private val side: Int = 1) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoFullBattleImageActivity(v, holder.adapter.battleList[v.tag as Int], side)
    }
}
