package com.alrafen.sociabatt.view

import android.content.DialogInterface

/**
 * Internal callback for a dialog button that does nothing.
 */
internal object EmptyDialogClickListener : DialogInterface.OnClickListener {
    /**
     * Does nothing, so a platform dialog button can have a listener with no action.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
