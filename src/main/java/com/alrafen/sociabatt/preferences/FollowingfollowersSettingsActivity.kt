/*
 * Shows two switches for follow-request settings, sets their starting state from a "settingsMap"
 * extra, and sends each change to the server through VolleyHelper.setUserSettings. The latest
 * chosen values are kept in companion-object fields, which onCreate clears to null so each new
 * screen starts without earlier choices. When the user leaves by back or the up arrow, the screen
 * returns RESULT_OK with both values. Each value is the latest toggle if one was made, and the
 * value from settingsMap otherwise.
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

class FollowingfollowersSettingsActivity : BaseActivity() {

    private var settingsMap: HashMap<String, String>? = null

    private var session: SessionManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_following_followers_settings)

        session = SessionManager(applicationContext)
        // The companion fields are shared by every instance, so they are reset here; null means
        // the switch was not touched on this screen, and updateSettingsSharedValue relies on that.
        isApproveRequest = null
        isFollowRequest = null

        setupActionBar()
        val extras = intent.extras

        val follow_requests_switch = findViewById<View>(R.id.switch_follow_requests) as Switch
        val approve_requests_switch = findViewById<View>(R.id.switch_approve_follow_requests) as Switch

        val followers_settings_linear = findViewById<View>(R.id.linear_followers_settings) as LinearLayout

        if (extras != null) {
            // The type is checked before the unchecked cast. If the extras are missing or are not
            // a map, both switches stay unchecked and the section stays visible.
            if (extras.getSerializable("settingsMap") is HashMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                settingsMap = extras.getSerializable("settingsMap") as HashMap<String, String>?

                if (settingsMap != null) {
                    // Both keys must be present for the switches to be set; for example, a map
                    // with follow_requests "1" but no approve_requests hides the whole section.
                    // Any value other than "1", such as "0", leaves a switch unchecked.
                    if (settingsMap!!["follow_requests"] != null) {
                        if (settingsMap!!["approve_requests"] != null) {
                            follow_requests_switch.isChecked = settingsMap!!["follow_requests"] == "1"
                            approve_requests_switch.isChecked = settingsMap!!["approve_requests"] == "1"
                        } else {
                            followers_settings_linear.visibility = View.GONE
                        }
                    } else {
                        followers_settings_linear.visibility = View.GONE
                    }
                } else {
                    followers_settings_linear.visibility = View.GONE
                }
            }
        }




        // The listeners are attached only after the isChecked calls above, so setting the starting
        // state sends no request. Each later toggle sends one request with "1" or "0", and its
        // result is ignored.
        follow_requests_switch.setOnCheckedChangeListener { btb, isChecked ->

            isFollowRequest = if (isChecked) "1" else "0"

            VolleyHelper.setUserSettings(applicationContext, "follow_requests", isFollowRequest!!,
                    session = this@FollowingfollowersSettingsActivity.session!!,
                    callback = object : VolleyCallback {
                        override fun onSuccess(result: String) {

                        }
                    })

        }

        approve_requests_switch.setOnCheckedChangeListener { btn, isChecked ->
            isApproveRequest = if (isChecked) "1" else "0"


            VolleyHelper.setUserSettings(applicationContext, "approve_requests", isApproveRequest!!,
                    session = this@FollowingfollowersSettingsActivity.session!!,
                    callback = object : VolleyCallback {
                        override fun onSuccess(result: String) {

                        }
                    })
        }
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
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

    /**
     * super is not called; the result is set before finish so that the caller receives it.
     */
    override fun onBackPressed() {
        updateSettingsSharedValue()
        finish()
    }

    /**
     * Example: if the user turned approve off and never touched follow, the result holds
     * approve_requests "0" and follow_requests copied from settingsMap, such as "1". If
     * settingsMap is null, the untouched value is null.
     */
    private fun updateSettingsSharedValue() {
        val intent = Intent()
        if (isApproveRequest == null) {
            isApproveRequest = settingsMap?.get("approve_requests")
        }
        if (isFollowRequest == null) {
            isFollowRequest = settingsMap?.get("follow_requests")
        }

        intent.putExtra("approve_requests", isApproveRequest)
        intent.putExtra("follow_requests", isFollowRequest)
        setResult(Activity.RESULT_OK, intent)

    }

    companion object {
        const val TAG = "followersSettingsActivity"

        /**
         * Each holds "1", "0", or null until changed by a switch listener.
         */
        var isApproveRequest: String? = null
        var isFollowRequest: String? = null
    }
}
