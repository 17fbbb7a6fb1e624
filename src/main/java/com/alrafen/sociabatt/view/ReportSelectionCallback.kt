package com.alrafen.sociabatt.view

import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R

/**
 * Handle the selection of a reason from the report options
 * list of [UserProfileActivity].
 */
internal class ReportSelectionCallback
/**
 * Constructor that keeps the [ReportOptions] object
 * which gives access to [UserProfileActivity].
 *
 * @param reportOptions Object of [ReportOptions] class
 */
(
    /**
     * The variable [reportOptions] refers to the [ReportOptions] object.
     */
    private val reportOptions: ProfileOptionsListener) : MaterialDialog.ListCallback {

    /**
     * Reports the user with the selected reason. The option at position 1
     * first asks for a comment in an input dialog.
     *
     * @param dialog   Native dialog for displaying messages
     * @param itemView View of the clicked item
     * @param which    Position of the item clicked
     * @param text     Text corresponding to the clicked item
     */
    override fun onSelection(dialog: MaterialDialog, itemView: View, which: Int, text: CharSequence) {
        // Only position 1 asks for a comment before reporting. Every other position reports at
        // once with its own text.
        when (which) {
            1 -> {
                // The reason is saved on the activity because the input callback runs later and
                // reads it back from there.
                reportOptions.activity.reasonText = text.toString()
                //input dialog for the comment
                MaterialDialog.Builder(reportOptions.activity)
                        //cancel button label
                        .negativeText(reportOptions.activity.applicationContext.resources.getString(R.string.lbl_cancel))
                        .inputRangeRes(4, 255, R.color.main_red)
                        //request text label.
                        .content(reportOptions.activity.applicationContext.resources.getString(R.string.lbl_specify_person))
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(reportOptions.activity.applicationContext.resources.getString(R.string.lbl_write_here), "", object : MaterialDialog.InputCallback {

                            // The dialog accepts 4 to 255 characters and marks out-of-range
                            // lengths in main_red. A null input becomes the string "null" through
                            // toString().
                            override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                                //report with the saved reason and the comment
                                reportOptions.activity.reasonComment = input.toString()
                                // Reports with the fixed position 1 and the saved reasonText,
                                // after reasonComment has been set from the input.
                                reportOptions.activity.executeReporting(1, reportOptions.activity.reasonText)
                            }
                        }).show()
            }
            else -> reportOptions.activity.executeReporting(which, text)
        }
    }
}
