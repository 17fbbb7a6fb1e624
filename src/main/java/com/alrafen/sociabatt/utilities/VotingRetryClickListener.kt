/*
 * Provides the single shared click handler that VotingErrorListener passes with its snackbar.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object VotingRetryClickListener : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
