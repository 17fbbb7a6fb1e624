/*
 * Shows two text entries that open DeactivateAccountActivity and DeleteAccountActivity, and turns
 * on the action bar's up arrow.
 */
package com.alrafen.sociabatt.preferences

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.BaseActivity

class ManageAccountActivity : BaseActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_account)
        val deactivate_account = findViewById<View>(R.id.txt_deactivate_account) as TextView
        val delete_account = findViewById<View>(R.id.txt_delete_account) as TextView
        deactivate_account.setOnClickListener(this)
        delete_account.setOnClickListener(this)
        setupActionBar()

    }

    /**
     * The activity is the listener for both views, so it tells them apart by view id. Each id
     * starts its own screen with a plain intent and no extras, and a click on any other view does
     * nothing.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.txt_deactivate_account) {
            val it = Intent(this, DeactivateAccountActivity::class.java)
            startActivity(it)
        }
        if (view.id == R.id.txt_delete_account) {
            val it = Intent(this, DeleteAccountActivity::class.java)
            startActivity(it)
        }
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        // The safe call skips this when the activity has no support action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
