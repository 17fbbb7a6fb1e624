/*
 * Click listener whose handler has an empty body, so clicks do nothing.
 */
package com.alrafen.sociabatt.view

import android.view.View

internal object LoadUsersEmptyClickListener: View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
