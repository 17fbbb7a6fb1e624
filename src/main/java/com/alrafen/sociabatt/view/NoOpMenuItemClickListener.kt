/*
 * Reports every menu click as unhandled by returning false, so the system's normal handling of the
 * item still runs.
 */
package com.alrafen.sociabatt.view

import android.view.MenuItem

internal object NoOpMenuItemClickListener : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return false
    }
}
