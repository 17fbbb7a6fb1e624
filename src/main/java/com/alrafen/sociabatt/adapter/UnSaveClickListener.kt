package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.utilities.VolleyHelper

/**
 * Unsave row of a feed battle's options sheet, the twin of its save row: the battle at pos stops
 * being a favorite, and the favorites screen drops it from its list.
 */
class UnSaveClickListener(private val outer: BattleMenuClickListener, private val context: Context, private val pos: Int, private val unSaveLayout: ConstraintLayout, private val saveLayout: ConstraintLayout, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        // The request receives isFavorite from before the toggle, as on the save row.
        VolleyHelper.setFavoriteBattle(context, outer.outer.outer.battleList[pos].battleId.toString(),
                outer.outer.outer.session.userId.toString(), outer.outer.outer.battleList[pos].isFavorite)
        outer.outer.outer.battleList[pos].isFavorite = !outer.outer.outer.battleList[pos].isFavorite
        unSaveLayout.visibility = View.GONE
        saveLayout.visibility = View.VISIBLE
        outer.outer.favoriteBattle.visibility = View.GONE
        bottomSheetDialog.dismiss()
        if (context.javaClass.simpleName == "FavoriteBattlesActivity") {
            outer.outer.outer.battleList.remove(outer.outer.outer.battleList[pos])
            outer.outer.outer.notifyDataSetChanged()
        }
    }
}
