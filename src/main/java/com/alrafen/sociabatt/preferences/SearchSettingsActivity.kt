/*
 * Offers one action, clearing the app's recent search suggestions, behind a yes/no confirmation
 * dialog. Tapping the text opens a MaterialDialog. Only the positive button clears the history and
 * shows a toast; the negative button just closes the dialog.
 */
package com.alrafen.sociabatt.preferences

import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.view.BaseActivity

class SearchSettingsActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_settings)
        val txt_ClearSearchHistory = findViewById<View>(R.id.txt_clear_search_history) as TextView
        txt_ClearSearchHistory.setOnClickListener(this)
        setupActionBar()
    }

    override fun onClick(view: View) {

        // The activity is the click listener, so the id check picks out the one view registered in
        // onCreate.
        if (view.id == R.id.txt_clear_search_history) {
            MaterialDialog.Builder(this)
                .title(applicationContext.resources.getString(R.string.lbl_search_history_confirmation))
                .positiveText(applicationContext.resources.getString(R.string.lbl_yes))
                .negativeText(applicationContext.resources.getString(R.string.lbl_no))
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // The authority string and mode 1, DATABASE_MODE_QUERIES, must match the
                        // declared suggestion provider for clearHistory to reach its stored
                        // queries.
                        val suggestions = SearchRecentSuggestions(this@SearchSettingsActivity,
                            "com.alrafen.sociabatt.providerModel.MySuggestionProvider", 1)
                        // Removes every saved query for that provider, not only recent ones.
                        suggestions.clearHistory()
                        Helper.showToast(applicationContext,
                            applicationContext.resources.getString(R.string.msg_searches_cleared),
                            Toast.LENGTH_SHORT)
                    }
                }).show()
        }


    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private fun setupActionBar() {
        // supportActionBar is null when the theme has no action bar, so the safe call skips the Up
        // button in that case.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

}
