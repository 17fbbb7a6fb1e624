/*
 * Click listener whose onClick does nothing; it is used as the snackbar's action listener.
 */
package com.alrafen.sociabatt.view

import android.view.View

internal object SnackBarActionListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
