/*
 * Button callback that only dismisses its dialog, whichever action triggered it.
 */
package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object DiscardDialogCallback : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
