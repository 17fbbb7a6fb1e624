/*
 * Provides the single shared click handler that UserSettingsErrorListener attaches to its snackbar
 * retry action.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object SettingsRetryClickListener : View.OnClickListener{
    override fun onClick(v: View) {

    }

}
