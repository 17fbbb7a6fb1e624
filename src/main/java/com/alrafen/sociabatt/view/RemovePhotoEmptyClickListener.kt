/*
 * A shared click listener object whose clicks do nothing at all.
 */
package com.alrafen.sociabatt.view

import android.view.View

object RemovePhotoEmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Do nothing
    }
}
