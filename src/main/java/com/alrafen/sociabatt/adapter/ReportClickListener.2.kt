package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R

/**
 * Shows the list of report reasons for a battle.
 */
internal class ReportClickListener(val outer: BattleViewHolderClick, val context: Context, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        MaterialDialog.Builder(context)
                .title(context.resources.getString(R.string.lbl_battle_report))
                .items(*context.resources.getStringArray(R.array.report_array))
                .itemsCallback(ReportItemCallback(this)).show()
        // The reason dialog is built on the listener's context, not on the sheet, so it stays open
        // after the sheet is dismissed.
        bottomSheetDialog.dismiss()

    }
}
