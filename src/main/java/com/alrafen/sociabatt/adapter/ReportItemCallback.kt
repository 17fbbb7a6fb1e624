/*
 * Handles a choice from the report-reason list for a battle. Any reason other than index 1 is
 * reported at once through executeReporting. Index 1 first opens a text-input dialog, and that
 * report is sent only after the user submits a comment.
 */
package com.alrafen.sociabatt.adapter

import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R

internal class ReportItemCallback(private val outer: BattleViewHolderClick.ReportClickListener) : MaterialDialog.ListCallback {

    override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, sequence: CharSequence) {
        if (i != 1) {
            outer.outer.outer.outer.executeReporting(i, sequence, outer.outer.outer.outer.battleId.toString(), "battle")

        } else {
            // This reason needs a free-text detail before it is reported
            outer.outer.outer.outer.reasonText = sequence.toString()
            MaterialDialog.Builder(outer.context)
                    .negativeText(outer.context.resources.getString(R.string.lbl_cancel))
                    .inputRangeRes(4, 255, R.color.main_red)
                    .content(outer.context.resources.getString(R.string.lbl_specify_person))
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", "", object : MaterialDialog.InputCallback {
                        override fun onInput(dialog: MaterialDialog, sequence: CharSequence) {
                            outer.outer.outer.outer.reasonComment = sequence.toString()
                            outer.outer.outer.outer.executeReporting(1, outer.outer.outer.outer.reasonText, outer.outer.outer.outer.battleId.toString(), "battle")
                        }
                    }).show()
        }
    }
}
