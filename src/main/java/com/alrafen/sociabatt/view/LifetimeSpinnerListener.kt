/*
 * Stores each lifetime spinner selection through Helper, keyed by its position, under the lifetime
 * keys used during battle creation.
 */
package com.alrafen.sociabatt.view

import android.view.View
import android.widget.AdapterView

import com.alrafen.sociabatt.utilities.Helper

class LifetimeSpinnerListener: AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Helper.savePrefSpinner("KEY_LIFETIME_CREATE_BATTLE", position, "KEYSHARED_LIFETIME_CREATE_BATTLE")

    }

    /**
     * Leaves the last saved position unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
     //Do nothing
    }
}
