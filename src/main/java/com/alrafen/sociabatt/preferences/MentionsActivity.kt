/*
 * Shows a three-way choice of who may mention the user, fills it in from a "settingsMap" passed in
 * the launching intent, and sends each new choice to the server under the key "mention_user".
 * Clicks on a radio button or on its text label both go through updateRadioBtnValue, which checks
 * one button, clears the other two and maps the checked one to "1", "2" or "0". The chosen code is
 * kept in the companion's mentionUser, which onCreate resets to null. On back or up navigation,
 * updateSettingsSharedValue returns that code, or the incoming one if nothing was picked, as an OK
 * result before the activity finishes.
 */
package com.alrafen.sociabatt.preferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper
import com.alrafen.sociabatt.view.BaseActivity

import java.util.HashMap

/**
 * Activity that handles the mention settings.
 */
class MentionsActivity : BaseActivity() {

    /**
     * These views are looked up in onCreate, and the click handlers dereference them with !!, so
     * all of them must exist in the layout before any click arrives.
     */
    var radioBtnEveryOne: RadioButton? = null
    var radioBtnFollow: RadioButton? = null
    var radioBtnNoOne: RadioButton? = null
    var txtSettingEveryone: TextView? = null
    var txtSettingFollow: TextView? = null
    var txtSettingNoOne: TextView? = null
    /**
     * Created in onCreate and passed to every settings upload.
     */
    private var session: SessionManager? = null
    /**
     * Starts empty and is replaced by the intent's map when one is present, so an absent extra
     * leaves lookups in updateSettingsSharedValue returning null.
     */
    private var settingsMap: HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mentions)
        setupActionBar()

        session = SessionManager(applicationContext)

        // get radio buttons
        radioBtnEveryOne = findViewById<View>(R.id.radio_mention_everyone) as RadioButton?
        radioBtnFollow = findViewById<View>(R.id.radio_mention_follow) as RadioButton?
        radioBtnNoOne = findViewById<View>(R.id.radio_mention_no_one) as RadioButton?

        // get text
        txtSettingEveryone = findViewById<View>(R.id.txt_mention_setting_everyone) as TextView?
        txtSettingFollow = findViewById<View>(R.id.txt_mentions_setting_follow) as TextView?
        txtSettingNoOne = findViewById<View>(R.id.txt_mentions_setting_no_one) as TextView?

        settingsMap = HashMap()
        // Because this value is shared, resetting it here makes updateSettingsSharedValue fall
        // back to settingsMap until the user picks an option in this instance.
        mentionUser = null

        val bundle = intent.extras
        if (bundle != null) {
            // The type check guards the unchecked cast below; a missing or non-map extra leaves
            // settingsMap empty and no button checked.
            if (bundle.getSerializable("settingsMap") is HashMap<*, *>) {
                settingsMap = bundle.getSerializable("settingsMap") as HashMap<String, String>
                if (settingsMap != null) {
                    if (settingsMap!!["mention_user"] != null) {
                        // For example, "2" checks the follow button, and any other value such as
                        // "0" checks the no-one button, while a missing key checks none.
                        if (settingsMap!!["mention_user"] == "1") {
                            radioBtnEveryOne!!.isChecked = true
                        } else if (settingsMap!!["mention_user"] == "2") {
                            radioBtnFollow!!.isChecked = true
                        } else {
                            radioBtnNoOne!!.isChecked = true
                        }
                    }
                }
            }
        }

        if (txtSettingEveryone != null) {
            // Tapping a label acts like tapping its radio button: that button is passed first so
            // it becomes the checked one, and its code is uploaded at once.
            txtSettingEveryone!!.setOnClickListener {
                // get value of selected radio btn controlled by my function
                mentionUser = updateRadioBtnValue(radioBtnEveryOne!!, radioBtnFollow!!, radioBtnNoOne!!)
                // update preferences in server.
                VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                        , mentionUser!!                                     // value
                        , session!!                                         // session manager object
                        , object : VolleyCallback {
                    // The server reply is not used here, so the screen does not change after an
                    // upload.
                    override fun onSuccess(result: String) {
                    }
                })
            }
        }

        if (txtSettingFollow != null) {
            txtSettingFollow!!.setOnClickListener {
                // get value of selected radio btn controlled by my function
                mentionUser = updateRadioBtnValue(radioBtnFollow!!, radioBtnEveryOne!!, radioBtnNoOne!!)
                // update preferences in server.
                VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                        , mentionUser!!                                     // value
                        , session!!                                         // session manager object
                        , object : VolleyCallback {
                    override fun onSuccess(result: String) {
                    }
                })
            }
        }

        if (txtSettingNoOne != null) {
            txtSettingNoOne!!.setOnClickListener {
                // get value of selected radio btn controlled by my function
                mentionUser = updateRadioBtnValue(radioBtnNoOne!!, radioBtnEveryOne!!, radioBtnFollow!!)
                // update preferences in server.
                VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                        , mentionUser!!                                     // value
                        , session!!                                         // session manager object
                        , object : VolleyCallback {
                    override fun onSuccess(result: String) {
                    }
                })
            }
        }
    }

    /**
     * Set up the [ActionBar], if present.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The result must be set before finish() for the calling screen to receive it.
            updateSettingsSharedValue()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Leaving with back returns the same result as the up arrow.
        updateSettingsSharedValue()
        finish()
    }

    /**
     * Takes a View so it can serve as a click handler; only a RadioButton that is checked after
     * the click triggers an upload, so unchecking sends nothing.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked

            when (view.getId()) {
                // Each branch passes the clicked button first and the other two after it, which is
                // the order updateRadioBtnValue relies on.
                R.id.radio_mention_everyone -> if (checked) {


                    mentionUser = updateRadioBtnValue(radioBtnEveryOne!!, radioBtnFollow!!, radioBtnNoOne!!)
                    // update preferences in server.
                    VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                            , mentionUser!!                                     // value
                            , session!!                                         // session manager object
                            , object : VolleyCallback {
                        override fun onSuccess(result: String) {
                        }
                    })
                }
                R.id.radio_mention_follow -> if (checked) {

                    mentionUser = updateRadioBtnValue(radioBtnFollow!!, radioBtnEveryOne!!, radioBtnNoOne!!)
                    // update preferences in server.
                    VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                            , mentionUser!!                                     // value
                            , session!!                                         // session manager object
                            , object : VolleyCallback {
                        override fun onSuccess(result: String) {
                        }
                    })
                }
                R.id.radio_mention_no_one -> if (checked) {
                    mentionUser = updateRadioBtnValue(radioBtnNoOne!!, radioBtnEveryOne!!, radioBtnFollow!!)
                    // update preferences in server.
                    VolleyHelper.setUserSettings(applicationContext, "mention_user" // key
                            , mentionUser!!                                     // value
                            , session!!                                         // session manager object
                            , object : VolleyCallback {
                        override fun onSuccess(result: String) {
                        }
                    })
                }
            }
        } // if RadioButton
    } // onRadioButtonClicked method

    // custom method that handle with radio buttons
    private fun updateRadioBtnValue(radioBtn1: RadioButton, radioBtn2: RadioButton, radioBtn3: RadioButton): String {
        // Checks radioBtn1 and clears the other two, so exactly one stays checked, then derives
        // the code from radioBtn1's id alone; passing the follow button first, for example, yields
        // "2".
        var value = ""

        radioBtn1.isChecked = true
        radioBtn2.isChecked = false
        radioBtn3.isChecked = false

        if (radioBtn1.id == R.id.radio_mention_everyone) {
            value = "1" // everyone
        } else if (radioBtn1.id == R.id.radio_mention_follow) {
            value = "2" // only people you follow
        } else {
            // Any id other than the two above maps to "0", while onCreate checks the no-one button
            // for any stored value other than "1" or "2".
            value = "0" // no one
        }
        return value
    }

    /**
     * Builds the result for the launching screen; if no option was picked in this instance, the
     * incoming value is returned unchanged, or null if the map lacked the key.
     */
    private fun updateSettingsSharedValue() {
        val returnIntent = Intent()
        if (mentionUser == null) {
            mentionUser = settingsMap!!["mention_user"]
        }
        returnIntent.putExtra("mention_user", mentionUser)
        setResult(Activity.RESULT_OK, returnIntent)
    }

    companion object {

        const val TAG = "MentionsActivity"
        /**
         * Because it lives in the companion object, this value is shared by all instances of the
         * activity rather than held per screen.
         */
        var mentionUser: String? = null
    }
}
