/*
 * Shows the muted-accounts layout and enables the action bar's up arrow when an action bar exists;
 * it loads and handles no data.
 */
package com.alrafen.sociabatt.preferences

import android.os.Bundle

import androidx.appcompat.app.ActionBar

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.BaseActivity

class MutedAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_muted_account)
        setupActionBar()


    }

    /**
     * Set up the [ActionBar], if present.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

}
