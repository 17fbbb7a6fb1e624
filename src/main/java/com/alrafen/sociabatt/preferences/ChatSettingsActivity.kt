/*
 * Shows one checkbox for the "protect_chat" preference, seeded from a "settingsMap" HashMap in the
 * launching intent. Each change stores "1" or "0" in a companion field and is sent at once through
 * VolleyHelper.setUserSettings. Leaving by Up or Back returns the value as a RESULT_OK extra. If
 * the user never changed the checkbox, that value is the one from the map.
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

class ChatSettingsActivity : BaseActivity() {

    private var session : SessionManager? = null
    private var settingsMap: HashMap<String, String>? = null

    companion object {
        const val TAG = "ChatSettingActivity"
        /**
         * Shared by all instances through the companion; null means the checkbox has not changed
         * since the latest onCreate, which resets it.
         */
        var isProtectedChat: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_settings)
        setupActionBar()
        session = SessionManager(applicationContext)
        val checkboxProtectChats: CheckBox = findViewById(R.id.checkboxProtectChats)
        // Starts as an empty map so updateSettingsSharedValue can always index it; when no map
        // extra arrives, "protect_chat" is returned as null.
        settingsMap = HashMap()
        isProtectedChat = null
        val extras = intent.extras
        val linearPrivateChatSetting: LinearLayout = findViewById(R.id.linear_private_chat_setting)
        if (extras != null && extras.getSerializable("settingsMap") is HashMap<*, *>) {
            settingsMap = extras.getSerializable("settingsMap") as HashMap<String, String>?
            settingsMap.let {
                if (it != null) {
                    // A map without "protect_chat" hides the private-chat section instead of
                    // showing an unseeded checkbox.
                    if (it["protect_chat"] != null)
                        checkboxProtectChats.isChecked = settingsMap!!["protect_chat"] == "1"
                    else
                        linearPrivateChatSetting.visibility = View.GONE
                } else
                    linearPrivateChatSetting.visibility = View.GONE
            }
        }
        // Attached after seeding isChecked, so setting the initial state sends nothing to the
        // server.
        checkboxProtectChats.setOnCheckedChangeListener {_, isChecked ->
            isProtectedChat = if (isChecked) "1" else "0"
            VolleyHelper.setUserSettings(applicationContext,"protect_chat", isProtectedChat!!, session!!,
                object : VolleyCallback {
                    override fun onSuccess(result: String) {
                    }
                })
        }
    }

    /**
     * Shows the Up button in the action bar.
     */
    private fun setupActionBar() {
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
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
        val returnIntent = Intent()

        if (isProtectedChat == null)
            // Falls back to the incoming value; for example, a map holding protect_chat="1" with
            // no toggle returns "1".
            isProtectedChat = settingsMap!!["protect_chat"]
        returnIntent.putExtra("protect_chat", isProtectedChat)
        setResult(Activity.RESULT_OK, returnIntent)

    }
}
