/*
 * Handles the brag option of a battle's bottom sheet. It works either for the battle page's
 * adapter (menu given) or for the battle at pos in a feed row's list (row given). Each click logs
 * a "brag" event with the battle's name, then checks that adapter's bragBattle and draw flags.
 * Only when bragging is allowed and the battle is not a draw does it call
 * VolleyHelper.setGetBragStatus and dismiss the sheet; otherwise it shows the brag message toast.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper

internal class BragClickListener(private val menu: BattleViewHolderClick?,
                                 private val context: Context, private val dialog: BottomSheetDialog) : View.OnClickListener {

    /**
     * Only the secondary constructor sets these; the primary one leaves row null and pos 0, and
     * onClick takes the row path whenever menu is null.
     */
    private var row: BattleMenuClickListener? = null
    private var pos = 0

    /**
     * The same action on a feed row's sheet, for the battle at [pos] of that row's list.
     */
    constructor(row: BattleMenuClickListener, pos: Int, context: Context, dialog: BottomSheetDialog) : this(null, context, dialog) {
        this.row = row
        this.pos = pos
    }

    override fun onClick(v: View) {
        // The cast throws ClassCastException when the view's context is not itself an
        // AppCompatActivity, such as a wrapped context.
        val mActivity = v.context as AppCompatActivity
        if (menu == null) {
            onRowClick(v, mActivity, row!!.outer.outer)
            return
        }
        val bundle = Bundle()
        bundle.putString("battle_title", menu.holder.adapter.battle!!.name)
        Helper.setFirebaseLogEvent("brag", bundle)

        if (menu.holder.adapter.bragBattle && !menu.holder.adapter.draw) {
            VolleyHelper.setGetBragStatus(context, menu.holder.adapter.battle!!, menu.holder.adapter.owner,
                    menu.holder.adapter.winningBattle, v, mActivity, menu.holder.adapter.session, false)
            // The sheet closes only on this path; the toast branch below leaves it open.
            dialog.dismiss()
        } else {
            Toast.makeText(v.context, context.resources.getString(R.string.lbl_brag_message_toast), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * The feed row twin of the above: the flags are the ones the row's sheet left on its adapter.
     */
    private fun onRowClick(v: View, mActivity: AppCompatActivity, adapter: BattlesListAdapter) {
        val bundle = Bundle()
        bundle.putString("battle_title", adapter.battleList[pos].name)
        Helper.setFirebaseLogEvent("brag", bundle)

        if (adapter.bragBattle && !adapter.draw) {
            VolleyHelper.setGetBragStatus(context, adapter.battleList[pos], adapter.owner,
                    adapter.winningBattle, v, mActivity, adapter.session, false)
            dialog.dismiss()
        } else {
            Toast.makeText(v.context, context.resources.getString(R.string.lbl_brag_message_toast), Toast.LENGTH_LONG).show()
        }
    }
}
