package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens the two images of an image row's battle full screen, starting with the first one.
 */
internal class ImageFirstClick(private val holder: BattlesListAdapter.BattleImageViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Helper.gotoFullBattleImageActivity(v, holder.adapter.battleList[v.tag as Int], 1)
    }
}
