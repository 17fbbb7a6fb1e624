/*
 * A shared dialog input callback that ignores whatever text the user enters.
 */
package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.MaterialDialog

object SubmitProfileInputCallback : MaterialDialog.InputCallback {
    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
        // Do nothing
    }
}
