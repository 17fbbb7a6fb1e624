/*
 * A shared no-op click listener used for the submit error snackbar action.
 */
package com.alrafen.sociabatt.view

import android.view.View

object SubmitProfileEmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Do nothing
    }
}
