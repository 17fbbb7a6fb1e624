/*
 * Does nothing on click; it backs the countries error snackbar.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

internal object CountryClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
