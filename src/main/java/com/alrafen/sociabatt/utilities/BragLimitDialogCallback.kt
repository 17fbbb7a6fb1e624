/*
 * Gives the brag limit dialog in SetGetBragStatusResponseListener a positive-button handler whose
 * click runs no code.
 */
package com.alrafen.sociabatt.utilities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object BragLimitDialogCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        //do nothing
    }
}
