/*
 * Handles the report choice in a battle's menu by listing the report reasons from a string array
 * and closing the bottom sheet right after the list opens. Any reason except the second goes
 * straight to executeReporting with its index and text. The second first stores its text in
 * reasonText, then asks for free text; once that is entered, it stores the text in reasonComment
 * before calling executeReporting with index 1 and the stored reason.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R

internal class ReportClickListener(private val outer: BattleMenuClickListener, private val context: Context, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        MaterialDialog.Builder(this.context)
                .title(this.context.resources.getString(R.string.lbl_battle_report))
                .items(*context.resources.getStringArray(R.array.report_array))
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog, view: View, i: Int, sequence: CharSequence) {
                        if (i != 1) {
                            this@ReportClickListener.outer.outer.outer.executeReporting(i, sequence)
                        } else {
                            // The second reason asks the user to name the person being reported
                            this@ReportClickListener.outer.outer.outer.reasonText = sequence.toString()
                            MaterialDialog.Builder(context)
                                    .negativeText(context.resources.getString(R.string.lbl_cancel))
                                    .inputRangeRes(4, 255, R.color.main_red)
                                    .content(this@ReportClickListener.context.resources.getString(R.string.lbl_specify_person))
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input("", "", object : MaterialDialog.InputCallback {
                                        override fun onInput(dialog: MaterialDialog, sequence: CharSequence) {
                                            // The comment is stored before executeReporting runs,
                                            // and reasonText, set when the reason was picked,
                                            // supplies the reason text passed alongside it.
                                            this@ReportClickListener.outer.outer.outer.reasonComment = sequence.toString()
                                            this@ReportClickListener.outer.outer.outer.executeReporting(1, this@ReportClickListener.outer.outer.outer.reasonText)
                                        }
                                    }).show()
                        }
                    }
                })
                .show()
        this.bottomSheetDialog.dismiss()
    }
}
