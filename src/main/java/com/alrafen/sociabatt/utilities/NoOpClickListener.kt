/*
 * Shared click listener singleton whose onClick ignores the clicked view and does nothing.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

object  NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
