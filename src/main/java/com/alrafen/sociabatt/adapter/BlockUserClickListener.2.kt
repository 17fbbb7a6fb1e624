package com.alrafen.sociabatt.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper

/**
 * Opens a confirmation dialog before blocking the battle's author.
 */
internal class BlockUserClickListener(val outer: BattleViewHolderClick, private val bottomSheetDialog: BottomSheetDialog, val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        val bundle = Bundle()
        // The analytics event is logged on the tap, so it counts cancelled blocks too.
        bundle.putString("user_blocked", outer.outer.outer.battle!!.username)
        Helper.setFirebaseLogEvent("block_user", bundle)

        // The sheet is closed first so only the confirmation dialog stays on screen.
        bottomSheetDialog.dismiss()

        // The same "Block?" label is used in the title and on the positive button.
        val string = context.resources.getString(R.string.lbl_block) + "?"
        val blockDesc = context.resources.getString(R.string.msg_block)
        MaterialDialog.Builder(context)
                .title(string + " " + outer.outer.outer.battle!!.username)
                .content(outer.outer.outer.battle!!.username + " " + blockDesc)
                .positiveText(string)
                .negativeText(context.resources.getString(R.string.lbl_cancel))
                .onPositive(BlockUserConfirmCallback(this))
                .show()
    }
}
