/*
 * Shows the app's settings screen. The activity hosts one preference fragment. On create and on
 * each restart it posts a read_settings request, and the JSON reply fills the shared settingsMap,
 * the default shared preferences and the pin code. The activity and its nested fragment share
 * state only through companion fields, so the fragment reaches the live activity through
 * settingsActivity. Most entries open another screen on click; four of them pass settingsMap in an
 * extras bundle, and the results of two write one changed value back into settingsMap and the
 * preferences. Leaving through up or back starts MainActivity on a cleared task.
 */
package com.alrafen.sociabatt.preferences

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.Preference.OnPreferenceClickListener
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.RingtonePreference
import android.preference.SwitchPreference
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.BaseDarkMode
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.AboutusActivity
import com.alrafen.sociabatt.view.BaseActivity
import com.alrafen.sociabatt.view.BlockedUsersActivity
import com.alrafen.sociabatt.view.ChangeLanguageActivity
import com.alrafen.sociabatt.view.ChangePasswordActivity
import com.alrafen.sociabatt.view.DownloadDataActivity
import com.alrafen.sociabatt.view.EditUserProfileActivity
import com.alrafen.sociabatt.view.FavoriteBattlesActivity
import com.alrafen.sociabatt.view.HistoryLoginActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.ReportedItemsActivity
import com.alrafen.sociabatt.view.RequestSentActivity
import com.alrafen.sociabatt.view.TopicsActivity
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * The class relies on the deprecated framework preference classes and the framework fragment
 * manager. The activity itself only hosts the fragment, loads the server settings and handles
 * leaving the screen.
 */
@Suppress("DEPRECATION")
class SettingsActivity : BaseActivity() {
    /**
     * Fills the companion fields before the fragment is committed, so the fragment's onCreate,
     * which runs after this method returns, finds session, bundle, cont and settingsActivity
     * already set.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(applicationContext)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        bundle = Bundle()
        // This is the application context rather than the activity, so this static field does not
        // keep the activity alive.
        cont = applicationContext
        settingsActivity = this

        // The fragment replaces the whole content view. commit() is asynchronous, so the fragment
        // is created later, and the settings request started next may answer either before or
        // after it exists.
        fragmentManager.beginTransaction().replace(android.R.id.content, MainPreferenceFragment())
            .commit()
        readSettings()
    }

    /**
     * Settings are fetched again each time the activity comes back from being stopped. This
     * refreshes settingsMap and the pin code title after the sub-screens return, and this screen
     * is again the one that the fragment's dialogs and logout use.
     */
    public override fun onRestart() {
        settingsActivity = this
        readSettings()
        super.onRestart()
    }

    override fun onDestroy() {
        // Clears the static reference only while it still points at this instance. The destroyed
        // activity is not kept reachable, and another instance that has already registered itself
        // is left in place.
        if (settingsActivity === this) settingsActivity = null
        super.onDestroy()
    }

    protected fun isValidFragment(fragmentName: String): Boolean {
        return SettingsActivity::class.java.name == fragmentName
    }


    /**
     * Posts read_settings for the session's user. When the reply's error flag is false, it copies
     * seven setting values into settingsMap and into the default shared preferences, stores
     * pin_code in pcode and shows it in the pin code title. A failed request shows a snackbar and
     * an error flag shows a toast.
     */
    @SuppressLint("ApplySharedPref")
    private fun readSettings() {
        // Tag used to cancel the request
        val tag_string_req = "req_protect_chat"
        val strReq = object : StringRequest(Request.Method.POST, AppConfig.URL_SETTINGS, Response.Listener { response ->
            try {
                Log.i("tagconvertstr", " aaa [$response]")
                val jObj = JSONObject(response)
                // A reply without an "error" or "settings" field throws JSONException. The catch
                // below only prints it, so nothing is updated.
                if (!jObj.getBoolean("error")) {
                    val allsettings = jObj.getJSONObject("settings")
                    // optString gives an empty string for a missing key, so settingsMap receives
                    // all seven keys as soon as a settings object arrives.
                    settingsMap["protect_battles"] = allsettings.optString("protect_battles")
                    settingsMap["ended_battles"] = allsettings.optString("ended_battles")
                    settingsMap["brag_battles"] = allsettings.optString("brag_battles")
                    settingsMap["follow_requests"] = allsettings.optString("follow_requests")
                    settingsMap["approve_requests"] = allsettings.optString("approve_requests")
                    settingsMap["mention_user"] = allsettings.optString("mention_user")
                    settingsMap["protect_chat"] = allsettings.optString("protect_chat")

                    // Unlike optString above, getString throws for a missing key. In that case
                    // settingsMap is already updated, but apply() and the pcode assignment are
                    // skipped, so no preference is written and pcode keeps its old value.
                    val prefs = PreferenceManager.getDefaultSharedPreferences(AppController.context)
                    val editor = prefs.edit()
                    editor.putString(getString(R.string.protect_battles_key), allsettings.getString("protect_battles"))
                    editor.putString(getString(R.string.ended_battles_key), allsettings.getString("ended_battles"))
                    editor.putString(getString(R.string.brag_battles_key), allsettings.getString("brag_battles"))
                    editor.putString(getString(R.string.follow_requests_key), allsettings.getString("follow_requests"))
                    editor.putString(getString(R.string.approve_requests_key), allsettings.getString("approve_requests"))
                    editor.putString(getString(R.string.mention_user_key), allsettings.getString("mention_user"))
                    editor.putString(getString(R.string.protect_chat_key), allsettings.getString("protect_chat"))
                    editor.apply()
                    pcode = allsettings.getString("pin_code")

                    // myPrefPinCode is set by the fragment's onCreate. If this reply arrives
                    // before that lookup, the title stays as it is until the next readSettings,
                    // though pcode is still stored for the copy action.
                    if (myPrefPinCode != null) {
                        myPrefPinCode!!.title = resources.getString(R.string.lbl_title_pin_code) + ": " + pcode
                    }
                } else {
                    Helper.showToast(applicationContext, getString(R.string.msg_error_loading), Toast.LENGTH_LONG)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            val messageToast = Helper.volleyHandlerErrors(error)
            // Helper turns the Volley error into the message shown in the snackbar.
            Helper.showSnackBar(this@SettingsActivity, messageToast, Snackbar.LENGTH_LONG, "action", resources.getText(R.string.lbl_retry), View.OnClickListener { }
            )
        }) {

            // Volley calls this when it builds the POST body. session!! requires the shared
            // session to be non-null at send time.
            override fun getParams(): Map<String, String> {
                // Posting parameters to request url
                val params = HashMap<String, String>()
                params["post_type"] = "read_settings"
                params["current_user_id"] = session!!.userId.toString()
                return params
            }
        }
        // http request will be served from the cache if it is present in the cache.
        // set the flag shouldCache as false to avoid this
        strReq.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The action bar's up arrow leaves the screen the same way as back.
        if (id == android.R.id.home) {
            finishActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finishActivity()
        super.onBackPressed()
    }

    /**
     * Finishes this screen and starts MainActivity with CLEAR_TASK together with CLEAR_TOP. As a
     * result, a fresh MainActivity becomes the only activity left in the task.
     */
    fun finishActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finish()
        startActivity(mainIntent)
    }

    @SuppressLint("CommitPrefEdits")
    class MainPreferenceFragment : PreferenceFragment() {
        private lateinit var auth: FirebaseAuth

        /**
         * Acts only on request codes 1 (PRIVATE_ACCOUNT_REQUEST) and 2 (MENTION_USER_REQUEST)
         * returned with RESULT_OK. Each result carries one string extra, which is stored both in
         * settingsMap and under its preference key, so the next launch of a sub-screen already
         * sees the new value.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // data!! and result!! expect the returning screen to send an intent that carries
                // this extra; if either is missing, this line throws.
                val result = data!!.getStringExtra("protect_battles")
                settingsMap["protect_battles"] = result!!
                val prefs = PreferenceManager.getDefaultSharedPreferences(AppController.context)
                val editor = prefs.edit()
                editor.putString(getString(R.string.protect_battles_key), result)
                editor.apply()
            }
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                val result = data!!.getStringExtra("mention_user")
                settingsMap["mention_user"] = result!!
                val prefs = PreferenceManager.getDefaultSharedPreferences(AppController.context)
                val editor = prefs.edit()
                editor.putString(getString(R.string.mention_user_key), result)
                editor.apply()
            }

        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            auth = FirebaseAuth.getInstance()

            // session and db are set from the application context both here and in onCreate. Both
            // stay null if that context is null.
            session = AppController.context?.let { SessionManager(it) }
            db = AppController.context?.let { SQLiteHandler(it) }
            val view = super.onCreateView(inflater, container, savedInstanceState)
            // The background follows the night-mode bits: white in day mode and the settings
            // background color in night mode. It is left unchanged when the mode is undefined or
            // the app context is null.
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    val context = AppController.context
                    if (context != null) {
                        val white = ContextCompat.getColor(context, R.color.white)
                        view?.setBackgroundColor(white)
                    }
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    val context = AppController.context
                    if (context != null) {
                        val backgroundSettingsPreferencesColor = ContextCompat.getColor(context, R.color.background_settings_preferences)
                        view?.setBackgroundColor(backgroundSettingsPreferencesColor)
                    }
                }
            }

            return view
        }

        @SuppressLint("CommitPrefEdits")
        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Preferences must be inflated before the findPreference calls below. The lookups that
            // are not null-checked throw if their key is absent from pref_main.
            addPreferencesFromResource(R.xml.pref_main)
            session = AppController.context?.let { SessionManager(it) }
            db = AppController.context?.let { SQLiteHandler(it) }

            // Kept in the companion so that readSettings can put the pin code into this title when
            // its reply arrives.
            myPrefPinCode = findPreference(getString(R.string.key_pin_code))
            if (myPrefPinCode != null) {
                // A click copies pcode through Helper. pcode is null until a readSettings reply
                // has set it.
                myPrefPinCode!!.onPreferenceClickListener = OnPreferenceClickListener {
                    if (cont != null) {
                        Helper.copyAndPasteElement(cont!!, pcode, resources.getText(R.string.msg_copy_pincode), "text")
                    }
                    true
                }
            }

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.context)

            val notificationsPreferenceRingtone: Preference = findPreference(getString(R.string.key_notifications_new_message_ringtone))
            // Shows the chosen ringtone's title as the summary, both now and after each change.
            bindPreferenceSummaryToValue(notificationsPreferenceRingtone)
            val pref = findPreference(getString(R.string.lbl_notifications_new_message)) as SwitchPreference
            // Returning false stops the framework from applying the new state itself. Instead, the
            // listener flips isChecked by hand and calls OneSignal.disablePush to match; for
            // example, a checked switch becomes unchecked together with disablePush(true).
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                if (pref.isChecked) {
                    pref.isChecked = false
                    OneSignal.disablePush(true)
                } else {
                    OneSignal.disablePush(false)
                    pref.isChecked = true
                }
                false
            }

            val bindEditProfile = findPreference(getString(R.string.key_edit_profile))
            bindEditProfile.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, EditUserProfileActivity::class.java)
                startActivity(intent)
                true
            }

            val bindSavedBattles = findPreference(getString(R.string.key_saved_battle))
            bindSavedBattles.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, FavoriteBattlesActivity::class.java)
                startActivity(intent)
                true
            }

            val bindFavoriteTopics = findPreference(getString(R.string.key_favorite_topics))
            bindFavoriteTopics.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, TopicsActivity::class.java)
                startActivity(intent)
                true
            }

            val bindChangePassword = findPreference(getString(R.string.key_change_password))
            bindChangePassword.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, ChangePasswordActivity::class.java)
                val fbidvar = AppController.getInstance()?.fbidVar
                // Hands the session's stored fbId, googleId, discordId and password to the next
                // screen as extras.
                intent.putExtra("fbid", session!!.fbId)
                intent.putExtra("googleid", session!!.googleId)
                intent.putExtra("discordid", session!!.discordId)
                intent.putExtra("password", session!!.password)
                startActivity(intent)
                true
            }

            val bindReportedItems = findPreference(getString(R.string.key_reported_item))
            bindReportedItems.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, ReportedItemsActivity::class.java)
                startActivity(intent)
                true
            }

            val bindManageAccounts = findPreference(getString(R.string.key_manage_account))
            bindManageAccounts.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, ManageAccountActivity::class.java)
                startActivity(intent)
                true
            }

            val bindLoginHistory = findPreference(getString(R.string.key_login_history))
            bindLoginHistory.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, HistoryLoginActivity::class.java)
                startActivity(intent)
                true
            }

            val bindSearchSettings = findPreference(getString(R.string.key_search_settings))
            bindSearchSettings.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, SearchSettingsActivity::class.java)
                startActivity(intent)
                true
            }

            val bindPrivateAccount = findPreference(getString(R.string.key_private_account))
            bindPrivateAccount.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, PrivateAccountActivity::class.java)
                // The same companion bundle is reused by all four screens that receive
                // settingsMap. The key is overwritten on each click, so each launch carries the
                // map as it stands at click time.
                bundle?.putSerializable("settingsMap", settingsMap as Serializable)
                bundle?.let { intent.putExtras(it) }
                // The result for PRIVATE_ACCOUNT_REQUEST (1) comes back in onActivityResult and
                // updates protect_battles.
                startActivityForResult(intent, PRIVATE_ACCOUNT_REQUEST)
                true
            }
            val bindChatSettings = findPreference(getString(R.string.key_chat_settings))
            bindChatSettings.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, ChatSettingsActivity::class.java)
                bundle?.putSerializable("settingsMap", settingsMap as Serializable)
                bundle?.let { intent.putExtras(it) }
                // onActivityResult takes no action for code 3. Values changed on the chat screen
                // reach this screen through readSettings in onRestart.
                startActivityForResult(intent, CHAT_SETTINGS_REQUEST)
                true
            }

            val bindMentionUser = findPreference(getString(R.string.key_mentions_user))
            bindMentionUser.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, MentionsActivity::class.java)
                bundle?.putSerializable("settingsMap", settingsMap as Serializable)
                bundle?.let { intent.putExtras(it) }
                // The result for MENTION_USER_REQUEST (2) comes back in onActivityResult and
                // updates mention_user.
                startActivityForResult(intent, MENTION_USER_REQUEST)
                true
            }

            val bindRequestSent = findPreference(getString(R.string.key_requests_sent))
            bindRequestSent.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, RequestSentActivity::class.java)
                startActivity(intent)
                true
            }

            val bindBlockedUsers = findPreference(getString(R.string.key_blocked_users))
            bindBlockedUsers.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, BlockedUsersActivity::class.java)
                startActivity(intent)
                true
            }

            val bindMutedAccounts = findPreference(getString(R.string.key_muted_accounts))
            bindMutedAccounts.onPreferenceClickListener = OnPreferenceClickListener {
                // Muted accounts and comment controls both show the same coming-soon dialog, which
                // has only a negative button. No dialog is shown when the app context is null.
                val message = AppController.context?.resources?.getString(R.string.msg_coming_soon)
                if (message != null) {
                    MaterialDialog.Builder(activity)
                            .title(R.string.lbl_title_soon)
                            .content(message)
                            .negativeText(R.string.lbl_ok)
                            .onPositive { dialog, which -> }
                            .show()
                }
                true
            }

            val bindCommentControls = findPreference(getString(R.string.key_comment_controls))
            bindCommentControls.onPreferenceClickListener = OnPreferenceClickListener {
                val message = AppController.context?.resources?.getString(R.string.msg_coming_soon)
                if (message != null) {
                    MaterialDialog.Builder(activity)
                            .title(R.string.lbl_title_soon)
                            .content(message)
                            .negativeText(R.string.lbl_ok)
                            .onPositive { dialog, which -> }
                            .show()
                }

                true
            }

            val bindSecurityHelp = findPreference(getString(R.string.key_security_help))
            bindSecurityHelp.onPreferenceClickListener = OnPreferenceClickListener {
                // ACTION_VIEW hands the link to another app. startActivity throws if no installed
                // app can handle it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://help.battleapp.example"))
                startActivity(intent)
                true
            }
            val bindDataDownload = findPreference(getString(R.string.key_data_download))
            bindDataDownload.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, DownloadDataActivity::class.java)
                startActivity(intent)
                true
            }

            val bindNotifications = findPreference(getString(R.string.key_notifications))
            bindNotifications.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, OtherNotificationsActivity::class.java)
                // This screen receives settingsMap like the others but is started without a
                // result, so its changes come back only through readSettings on restart.
                bundle?.putSerializable("settingsMap", settingsMap as Serializable)
                bundle?.let { intent.putExtras(it) }
                startActivity(intent)
                true
            }

            val bindReportProblem = findPreference(getString(R.string.key_report_problem))
            bindReportProblem.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, SendFeedbackActivity::class.java)
                startActivity(intent)
                true
            }

            val bindAboutUs = findPreference(getString(R.string.key_about_us))
            bindAboutUs.onPreferenceClickListener = OnPreferenceClickListener {
                val intent = Intent(AppController.context, AboutusActivity::class.java)
                startActivity(intent)
                true
            }

            val bindDarkTheme = findPreference(getString(R.string.dark_theme))
            bindDarkTheme.onPreferenceClickListener = OnPreferenceClickListener {
                  // The dialog is built on settingsActivity, so nothing opens when that field is
                  // null. The preselected item comes from the session through the mapping a few
                  // lines below.
                  val materialDialogThemeSettings = settingsActivity?.let {
                      MaterialDialog.Builder(it)
                        .title(activity.baseContext.getString(R.string.choose_theme))
                        .items(*activity.baseContext.resources.getStringArray(R.array.theme_state))
                          .itemsCallbackSingleChoice(0) { dialog, itemView, which, text ->
                              false
                          }
                          .negativeText(resources.getString(R.string.lbl_cancel))
                          .positiveText(resources.getString(R.string.lbl_ok))
                          .onNegative { dialog, which ->
                              dialog.dismiss()
                          }
                          .onPositive { dialog, which ->
                              var selectedItemPosition = dialog.selectedIndex
                              // The first item is stored as -1 and every other index is stored as
                              // is. For example, picking item 0 saves -1, while picking item 2
                              // saves 2.
                              if (selectedItemPosition == 0) selectedItemPosition = -1
                              session!!.setDarkTheme(selectedItemPosition)
                              BaseDarkMode.setDarkMode(selectedItemPosition)
                              dialog.dismiss()
                              // recreate() rebuilds the activity so the new mode takes effect on
                              // this screen at once. The new instance's onCreate then registers
                              // itself in settingsActivity.
                              settingsActivity!!.recreate()
                              val bundle = Bundle()
                              // The saved value is also passed to Helper.setFirebaseLogEvent under
                              // the key dark_mode.
                              bundle.putString("dark_mode", selectedItemPosition.toString())
                              Helper.setFirebaseLogEvent("battle", bundle)
                          }
                          .build()
                }
                // Maps a stored -1 back to index 0, so the dialog opens on the current choice; for
                // example, a stored 2 preselects item 2.
                val selectedItem = if (session!!.isDarkTheme() == -1) {
                    0
                } else session!!.isDarkTheme()
                materialDialogThemeSettings?.setSelectedIndex(selectedItem)
                materialDialogThemeSettings?.show()
                // Unlike the other click listeners, this one returns false, so the click is not
                // reported as handled.
                false
            }

            val bindLanguage = findPreference(getString(R.string.key_change_language))
            bindLanguage.onPreferenceClickListener = OnPreferenceClickListener {

                val intent = Intent(AppController.context, ChangeLanguageActivity::class.java)
                startActivity(intent)
                true
            }


            val bindLogout = findPreference(getString(R.string.key_logout))
            // Unlike the other entries, this lookup is null-checked. The FirebaseAuth sign-out
            // always runs first. Helper.logoutUser runs only when db and settingsActivity are both
            // set; if either is null, only the Firebase sign-out happens.
            bindLogout?.onPreferenceClickListener = OnPreferenceClickListener {
                auth.signOut()
                if (db != null && settingsActivity != null) {
                    Helper.logoutUser(session!!, db!!, settingsActivity!!, AppController.context)
                }
                true
            }
        }
    }

    /**
     * Static state shared by the activity and its fragment. It lives as long as the process, so
     * settingsMap, pcode and myPrefPinCode carry over between visits to this screen until
     * readSettings or the fragment replaces them.
     */
    companion object {
        /**
         * These are the request codes passed to startActivityForResult. onActivityResult compares
         * results against the literals 1 and 2 rather than these names.
         */
        private const val CHAT_SETTINGS_REQUEST = 3
        private const val MENTION_USER_REQUEST = 2
        private const val PRIVATE_ACCOUNT_REQUEST = 1
        private val TAG = SettingsActivity::class.java.simpleName
        private var session: SessionManager? = null
        private var db: SQLiteHandler? = null
        var bundle: Bundle? = null
        var settingsActivity: SettingsActivity? = null
        var cont: Context? = null
        var pcode: String? = null
        var myPrefPinCode: Preference? = null
        /**
         * Keyed by the server's setting names. readSettings and onActivityResult fill it, and it
         * is sent whole to the sub-screens.
         */
        var settingsMap: MutableMap<String, String> = HashMap()
        /**
         * Attaches the shared listener and calls it once with the stored value, so the summary is
         * correct before any change. Switches read a boolean defaulting to false; all other types
         * read a string defaulting to empty.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener
            if (preference is SwitchPreference)
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getBoolean(preference.key, false))
            else
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
        }

        /**
         * Sets a summary from the new value and returns true, so the framework keeps the change.
         * Switches get no summary.
         */
        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()
            if (preference is SwitchPreference) {
            } else if (preference is ListPreference) {
                val listPreference = preference
                // findIndexOfValue returns -1 for a value that is not among the entry values, and
                // the summary is then cleared. For example, values ["a","b"] with the value "b"
                // give index 1, and the second entry's label is shown.
                val prefIndex = listPreference.findIndexOfValue(stringValue)
                preference.setSummary(if (prefIndex >= 0) listPreference.entries[prefIndex] else null)
            } else if (preference is RingtonePreference) {
                // An empty value is also the default that bindPreferenceSummaryToValue reads when
                // nothing is stored, so an unset ringtone shows the silent label.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent)

                } else {
                    // getRingtone returns null when the URI does not resolve to a ringtone. In
                    // that case the choose-ringtone prompt is shown instead of a title.
                    val ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue))

                    if (ringtone == null) {
                        preference.setSummary(R.string.lbl_summary_choose_ringtone)
                    } else {
                        val name = ringtone.getTitle(preference.getContext())
                        preference.setSummary(name)
                    }
                }

            } else {
                // Every other preference type shows its raw value as the summary.
                preference.summary = stringValue
            }
            true
        }
    }
}
