/*
 * Positive-button handler that does nothing, so the dialog just closes. Being an object, it is a
 * single shared instance.
 */
package com.alrafen.sociabatt.adapter

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object ResultDismissCallback : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {}
}
