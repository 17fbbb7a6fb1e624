package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Internal callback for a dialog button that does nothing.
 */
internal object EmptyButtonCallback : MaterialDialog.SingleButtonCallback {
    /**
     * Does nothing, so a dialog button can have a callback with no action.
     */
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {

    }
}
