package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.utilities.VolleyHelper

/**
 * Unpublish row of a feed battle's options sheet, the twin of its publish row: the battle at pos
 * gets status 2, and every screen but UnpublishedBattles drops it from its list.
 */
class UnpublishClickListener(private val outer: BattleMenuClickListener, private val context: Context, private val pos: Int, private val unpublishLayout: ConstraintLayout, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        // The request receives the status from before it is overwritten.
        VolleyHelper.PublishUnpublishBattle(context, outer.outer.outer.battleList[pos].battleId.toString(),
                outer.outer.outer.session.userId.toString(), outer.outer.outer.battleList[pos].status)
        outer.outer.outer.battleList[pos].status = 2
        unpublishLayout.visibility = View.GONE
        bottomSheetDialog.dismiss()
        if (context.javaClass.simpleName != "UnpublishedBattles") {
            outer.outer.outer.battleList.remove(outer.outer.outer.battleList[pos])
            outer.outer.outer.notifyDataSetChanged()
        }
    }
}
