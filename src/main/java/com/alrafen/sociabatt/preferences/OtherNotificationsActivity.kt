/*
 * Lists two notification sub-screens and passes each one the settings map received in the
 * launching intent. A tap on either text view stores the map in the companion Bundle and starts
 * the matching child activity for a result, under request code 2 or 3. When a child returns
 * RESULT_OK, onActivityResult copies its two string extras into the map and writes them to the
 * default SharedPreferences. Later child launches therefore receive the updated values.
 */
package com.alrafen.sociabatt.preferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.BaseActivity

class OtherNotificationsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell which child returned, so the two must
     * differ.
     */
    private val BATTLES_SETTINGS = 2
    private val FOLLOWERS_SETTINGS = 3
    /**
     * Replaced in onCreate by the intent's map when the "settingsMap" extra is a HashMap, and
     * otherwise left empty.
     */
    private var settingsMap: HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_notifications)
        setupActionBar()
        settingsMap = HashMap()
        // The Bundle lives in the companion object, so every instance shares it and it outlives
        // this one. It is recreated on each onCreate.
        bundle = Bundle()

        val extras = intent.extras
        if (extras != null) {
            // The is check guards the cast on the next line against a missing or differently typed
            // extra. It does not check the key and value types.
            if (extras.getSerializable("settingsMap") is HashMap<*, *>) {
                settingsMap = extras.getSerializable("settingsMap") as HashMap<String, String>
            }
        }
        val txt_battles_notifications = findViewById<View>(R.id.txt_battles_notifications) as TextView
        val txt_following_followers_notifications = findViewById<View>(R.id.txt_following_followers_notifications) as TextView
        txt_battles_notifications.setOnClickListener(this)
        txt_following_followers_notifications.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // The map is put before the branches, so each child gets the latest contents, including
        // values written back by earlier results.
        bundle?.putSerializable("settingsMap", settingsMap)
        // The shared Bundle carries the settings map to the child activities.
        if (v.id == R.id.txt_battles_notifications) {
            val intentChild = Intent(this, BattleSettingsActivity::class.java)
            bundle?.let { intentChild.putExtras(it) }
            startActivityForResult(intentChild, BATTLES_SETTINGS);
        }
        //Check if the Event Fires from Following & Follower Settings Text.
        if (v.id == R.id.txt_following_followers_notifications) {
            val intentChild = Intent(this, FollowingfollowersSettingsActivity::class.java)
            bundle?.let { intentChild.putExtras(it) }
            startActivityForResult(intentChild, FOLLOWERS_SETTINGS);
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child that finishes without RESULT_OK leaves both the map and SharedPreferences
        // untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BATTLES_SETTINGS) {
                //This is for setting the value of Ended Battles after updating it from Settings.
                val ended_battles = data!!.getStringExtra("ended_battles")
                settingsMap!!["ended_battles"] = ended_battles!!
                //This is for setting the value of Brag Battles after updating it from Settings.
                val brag_battles = data.getStringExtra("brag_battles")
                settingsMap!!["brag_battles"] = brag_battles!!
                //Update the battle settings in the default SharedPreferences.
                val sharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this)
                val sharedPrefsEdit = sharedPrefs.edit()
                sharedPrefsEdit.putString(getString(R.string.ended_battles_key), ended_battles)
                sharedPrefsEdit.putString(getString(R.string.brag_battles_key), brag_battles)
                // apply() writes in the background. The map is already updated, so the next child
                // launch sees the new values either way.
                sharedPrefsEdit.apply()
            }
            if (requestCode == FOLLOWERS_SETTINGS) {
                val approve_requests = data!!.getStringExtra("approve_requests")
                settingsMap!!["approve_requests"] = approve_requests!!
                val follow_requests = data.getStringExtra("follow_requests")
                settingsMap!!["follow_requests"] = follow_requests!!

                //Update the Following & Follower settings in the default SharedPreferences.
                val sharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this)
                val sharedPrefsEdit = sharedPrefs.edit()
                sharedPrefsEdit.putString(getString(R.string.approve_requests_key), approve_requests)
                sharedPrefsEdit.putString(getString(R.string.follow_requests_key), follow_requests)
                sharedPrefsEdit.apply()
            }
        }
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up and Back both finish without setting a result, so the caller receives RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
    }

    companion object {
        const val TAG = "OtherNotificationsActivity"
        var bundle: Bundle? = null
    }
}
