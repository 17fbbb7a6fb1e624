/*
 * Shows two switches for battle preferences, "ended_battles" and "brag_battles", seeded from a
 * "settingsMap" HashMap passed in the launching intent. Each toggle stores "1" or "0" in a
 * companion field and sends the value at once through VolleyHelper.setUserSettings. When the user
 * leaves by Up or Back, updateSettingsSharedValue returns both values as extras with RESULT_OK.
 * For a switch the user never touched, the value is taken from the incoming map.
 */
package com.alrafen.sociabatt.preferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import com.alrafen.sociabatt.view.BaseActivity

class BattleSettingsActivity : BaseActivity() {

    private var session : SessionManager? = null
    private var settingsMap: HashMap<String, String>? = null


    companion object {
        const val TAG = "battleSettingsActivity"
        /**
         * These fields live in the companion, so all instances share them; a null value means the
         * matching switch has not been toggled since the latest onCreate.
         */
        var isBragBattles: String? = null
        var isEndedBattles: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battle_settings)
        setupActionBar()
        session = SessionManager(applicationContext)
        // Resetting here stops a value left over from an earlier visit from being returned as if
        // it had been toggled now.
        isEndedBattles = null
        isBragBattles = null
        val switch_ended_battle: Switch = findViewById(R.id.switch_ended_battle)
        val switch_brag_battle: Switch = findViewById(R.id.switch_brag_battle)
        val linearBattleSettings: LinearLayout = findViewById(R.id.linear_battles_settings)
        val extras = intent.extras
        // The type check skips an absent extra or one of another type; the cast below checks only
        // the outer type, not the key and value types.
        if (extras != null && extras.getSerializable("settingsMap") is HashMap<*, *>) {
            settingsMap = extras.getSerializable("settingsMap") as HashMap<String, String>?
            settingsMap.let {
                if (it != null) {
                    // Both keys must be present, or the whole settings section is hidden; with no
                    // map extra at all, the section stays visible and both switches stay
                    // unchecked.
                    if (it["ended_battles"] != null && settingsMap!!["brag_battles"] != null) {
                        switch_ended_battle.isChecked = settingsMap!!["ended_battles"] == "1"
                        switch_brag_battle.isChecked = settingsMap!!["brag_battles"] == "1"
                    } else
                        linearBattleSettings.visibility = View.GONE
                } else
                    linearBattleSettings.visibility = View.GONE
            }
        }

        // Listeners are attached only after isChecked has been seeded, so the initial state sends
        // no request.
        switch_ended_battle.also {
            it.setOnCheckedChangeListener {_, isChecked ->
                isEndedBattles = if (isChecked) "1" else "0"
                // The success callback is empty, so the server's reply is ignored and the local
                // value stays as toggled.
                VolleyHelper.setUserSettings(applicationContext,"ended_battles", isEndedBattles!!, session!!,
                    object : VolleyCallback {
                        override fun onSuccess(result: String) {
                        }
                    })
            }
        }
        switch_brag_battle.also {
            it.setOnCheckedChangeListener {_, isChecked ->
                isBragBattles = if (isChecked) "1" else "0"
                VolleyHelper.setUserSettings(applicationContext,"brag_battles", isBragBattles!!, session!!,
                    object : VolleyCallback {
                        override fun onSuccess(result: String) {
                        }
                    })
            }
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

    /**
     * Example: the map holds ended_battles="1" and brag_battles="0", and the user switches brag
     * on; isEndedBattles is still null, so it falls back to "1", and the result carries
     * ended_battles="1" and brag_battles="1".
     */
    private fun updateSettingsSharedValue() {
        val returnIntent = Intent()
        if (isEndedBattles == null)
            isEndedBattles = settingsMap?.get("ended_battles")
        if (isBragBattles == null)
            isBragBattles = settingsMap?.get("brag_battles")

        returnIntent.putExtra("ended_battles", isEndedBattles)
        returnIntent.putExtra("brag_battles", isBragBattles)
        setResult(Activity.RESULT_OK, returnIntent)
    }
}
