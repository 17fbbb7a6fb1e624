package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R

/**
 * Asks for confirmation before a battle is deleted.
 */
internal class DeleteClickListener(val outer: BattleViewHolderClick, val context: Context, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        MaterialDialog.Builder(context)
                .title(context.resources.getString(R.string.lbl_battle_delete_confirmation))
                .content(context.resources.getString(R.string.lbl_battle_delete_confirmation_description))
                .positiveText(context.resources.getString(R.string.lbl_ok))
                .negativeText(context.resources.getString(R.string.lbl_cancel))
                .onPositive(DeleteConfirmCallback(this)).show()
        // The confirmation dialog uses the listener's context, so dismissing the sheet does not
        // close it.
        bottomSheetDialog.dismiss()

    }
}
