/*
 * Shows one protect-battles checkbox, set from the settings map passed in the launching intent.
 * Each toggle is sent straight to the server through VolleyHelper.setUserSettings. The last chosen
 * value is kept in the companion field isProtectedBattle. On Up or Back, updateSettingsSharedValue
 * returns it to the caller as a RESULT_OK extra. If the box was never toggled, it returns the
 * map's original value instead.
 */
package com.alrafen.sociabatt.preferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import com.alrafen.sociabatt.view.BaseActivity

class PrivateAccountActivity : BaseActivity() {

    private var session:SessionManager? = null
    private var settingsMap: HashMap<String, String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_account)
        setupActionBar()
        session = SessionManager(applicationContext)
        val cbox_protect_battles = findViewById<CheckBox>(R.id.checkboxProtectBattles)
        settingsMap = HashMap()
        // Reset on every create, because the companion field would otherwise carry over a choice
        // from an earlier instance.
        isProtectedBattle = null
        val extras = intent.extras
        val linearLayout = findViewById<LinearLayout>(R.id.linear_private_account_setting)
        if (extras != null) {
            if (extras.getSerializable("settingsMap") is HashMap<*, *>) {
                settingsMap = extras.getSerializable("settingsMap") as HashMap<String, String>
                if (settingsMap != null) {
                    // With no protect_battles entry, the whole settings row is hidden. When the
                    // extra is missing or not a HashMap, the row stays visible and the box stays
                    // unchecked.
                    if (settingsMap!!.get("protect_battles")!= null){
                        // Only the exact string "1" checks the box; "0" or any other value leaves
                        // it unchecked.
                        cbox_protect_battles.isChecked = settingsMap!!["protect_battles"] == "1"
                    }else{
                        linearLayout.visibility = View.GONE
                    }

                } else {
                    linearLayout.visibility = View.GONE
                }
            }
        }
        // The box is set above before this listener is attached, so the initial value does not
        // trigger a server call.
        cbox_protect_battles.setOnCheckedChangeListener { buttonView, isChecked ->
            // Checked is "1", unchecked is "0"; send the new value to the user settings.
            isProtectedBattle = if (isChecked) "1" else "0"
            // The success callback is empty, so the screen neither waits for the request nor
            // reacts to it.
            VolleyHelper.setUserSettings(applicationContext, "protect_battles", isProtectedBattle!!, session!!, object : VolleyCallback {
                override fun onSuccess(result: String) {

                }
            })
        }
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            updateSettingsSharedValue()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        updateSettingsSharedValue()
        finish()
    }

    private fun updateSettingsSharedValue() {
        // Hand the protect_battles value back to the calling activity.
        val resultIntent = Intent()
        // Null means the user never toggled the box. Falling back to the map returns the value the
        // screen opened with, which may itself be null.
        if (isProtectedBattle == null){
            isProtectedBattle = settingsMap!!["protect_battles"]
        }
        resultIntent.putExtra("protect_battles", isProtectedBattle)
        setResult(Activity.RESULT_OK, resultIntent)
    }

    companion object {

        const val TAG = "PrivateAccountActivity"
        var isProtectedBattle:String? = null
    }
}
