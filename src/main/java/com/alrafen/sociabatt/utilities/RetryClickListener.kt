/*
 * Does nothing on click; it backs the topics retry snackbar.
 */
package com.alrafen.sociabatt.utilities

import android.view.View

internal object RetryClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
