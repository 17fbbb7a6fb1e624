/*
 * Only closes the dialog when its button is pressed; as an object, one instance is shared by every
 * caller.
 */
package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Discard callback function
 *
 */

internal object DiscardChangesCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
