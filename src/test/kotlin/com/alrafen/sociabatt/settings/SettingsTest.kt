/*
 * Checks the Settings hub and the sub-screens that each change one server-side setting, under
 * Robolectric against the test backend. The hub loads values with read_settings into the static
 * SettingsActivity.settingsMap, and sub-screens are built from the Intent the hub starts when a
 * preference is clicked. For this reason openSettings clears the map and waits for it to fill
 * before any sub-screen is opened. The saving tests flip a value in the UI, poll serverSettings
 * until the server holds it, then reopen the screen through a fresh hub to see that value again.
 * Other tests cover server refusals, the dark theme choice reset in tearDown, the push switch, and
 * entries that open nothing.
 */
package com.alrafen.sociabatt.settings

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceFragment
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.preferences.BattleSettingsActivity
import com.alrafen.sociabatt.preferences.ChatSettingsActivity
import com.alrafen.sociabatt.preferences.FollowingfollowersSettingsActivity
import com.alrafen.sociabatt.preferences.MentionsActivity
import com.alrafen.sociabatt.preferences.MutedAccountActivity
import com.alrafen.sociabatt.preferences.OtherNotificationsActivity
import com.alrafen.sociabatt.preferences.PrivateAccountActivity
import com.alrafen.sociabatt.preferences.SettingsActivity
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.AboutusActivity
import com.onesignal.OneSignal
import android.preference.SwitchPreference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings hub and the sub-screens that save one setting each on the server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var userId = 0

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        val name = "settings${counter++}"
        userId = AppTestSupport.registerAndSignIn(name).toInt()
        // settingsMap is static and survives between tests. Clearing it keeps values loaded for an
        // earlier user out of this one.
        SettingsActivity.settingsMap.clear()
    }

    @After
    fun tearDown() {
        // Night mode and the stored theme choice outlive the test, so both go back to following
        // the system. The value -1 matches MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        SessionManager(app).setDarkTheme(-1)
    }

    /**
     * Reads the settings straight from the server, bypassing the app, as the reference that
     * screens and the map are compared against.
     */
    private fun serverSettings(): JSONObject =
        post("settings", mapOf("post_type" to "read_settings", "current_user_id" to userId.toString())).getJSONObject("settings")

    /** Opens Settings and waits until read_settings has filled the map the sub-screens receive. */
    private fun openSettings(): SettingsActivity {
        SettingsActivity.settingsMap.clear()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // protect_chat is used as the sign that loading finished. The hub test checks that the
        // other keys arrived with it.
        idleUntil(what = "read_settings") { SettingsActivity.settingsMap.containsKey("protect_chat") }
        return settings
    }

    private fun fragment(settings: SettingsActivity) =
        settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    /** Clicks a preference of the hub and returns the Intent it started. */
    private fun clickPreference(settings: SettingsActivity, key: Int): Intent {
        val pref = fragment(settings).findPreference(settings.getString(key))
        pref.onPreferenceClickListener.onPreferenceClick(pref)
        return shadowOf(settings).nextStartedActivity
    }

    /**
     * Runs the activity through setup with the Intent the hub produced, so it receives the same
     * extras the app would pass.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    @Test
    fun settingsHubLoadsMySettingsAndPinCode() {
        val settings = openSettings()
        val expected = serverSettings()
        for (key in listOf("protect_battles", "ended_battles", "brag_battles", "follow_requests", "approve_requests", "mention_user", "protect_chat")) {
            // The key doubles as the assertion message, so a failure names the setting that
            // differs.
            assertEquals(key, expected.getString(key), SettingsActivity.settingsMap[key])
        }
        val pin = fragment(settings).findPreference(settings.getString(R.string.key_pin_code))
        // The pin code is appended to the preference title after a colon and a space.
        assertEquals(settings.getString(R.string.lbl_title_pin_code) + ": " + expected.getString("pin_code"), pin.title.toString())
    }

    @Test
    fun privateAccountIsSavedAndShownCheckedWhenReopened() {
        val settings = openSettings()
        val screen = open(PrivateAccountActivity::class.java, clickPreference(settings, R.string.key_private_account))
        val box = screen.findViewById<CheckBox>(R.id.checkboxProtectBattles)
        // A newly registered account starts with protect_battles off.
        assertFalse(box.isChecked)
        box.performClick()
        // The click alone saves the setting; the wait polls the server until it reads 1.
        idleUntil(what = "protect_battles saved") { serverSettings().getString("protect_battles") == "1" }
        // Going back returns the new value to the hub as a protect_battles result extra.
        screen.onBackPressed()
        val result = shadowOf(screen).resultIntent
        assertEquals("1", result.getStringExtra("protect_battles"))

        // A fresh hub reloads from the server, so the checked box shows the value persisted there.
        val again = open(PrivateAccountActivity::class.java, clickPreference(openSettings(), R.string.key_private_account))
        assertTrue(again.findViewById<CheckBox>(R.id.checkboxProtectBattles).isChecked)
    }

    @Test
    fun whoCanChatWithMeIsSavedAndShownAgain() {
        // The starting value is read instead of assumed, and the expected value is its opposite.
        // The test therefore holds whatever the default is.
        val start = serverSettings().getString("protect_chat")
        val screen = open(ChatSettingsActivity::class.java, clickPreference(openSettings(), R.string.key_chat_settings))
        val box = screen.findViewById<CheckBox>(R.id.checkboxProtectChats)
        assertEquals(start == "1", box.isChecked)
        box.performClick()
        val now = if (start == "1") "0" else "1"
        idleUntil(what = "protect_chat saved") { serverSettings().getString("protect_chat") == now }
        val again = open(ChatSettingsActivity::class.java, clickPreference(openSettings(), R.string.key_chat_settings))
        assertEquals(now == "1", again.findViewById<CheckBox>(R.id.checkboxProtectChats).isChecked)
    }

    @Test
    fun whoCanMentionMeIsSavedAndShownAgain() {
        val screen = open(MentionsActivity::class.java, clickPreference(openSettings(), R.string.key_mentions_user))
        // Tapping the follow row saves the setting; the server is then expected to hold
        // mention_user 2.
        screen.findViewById<TextView>(R.id.txt_mentions_setting_follow).performClick()
        idleUntil(what = "mention_user saved") { serverSettings().getString("mention_user") == "2" }
        val again = open(MentionsActivity::class.java, clickPreference(openSettings(), R.string.key_mentions_user))
        assertTrue(again.findViewById<RadioButton>(R.id.radio_mention_follow).isChecked)
        assertFalse(again.findViewById<RadioButton>(R.id.radio_mention_everyone).isChecked)
    }

    @Test
    fun otherNotificationSettingsAreSavedAndShownAgain() {
        val start = serverSettings()
        val other = open(OtherNotificationsActivity::class.java, clickPreference(openSettings(), R.string.key_notifications))
        other.findViewById<View>(R.id.txt_battles_notifications).performClick()
        // Each category screen is built from the Intent OtherNotificationsActivity started, as in
        // the app.
        val battles = open(BattleSettingsActivity::class.java, shadowOf(other).nextStartedActivity)
        battles.findViewById<Switch>(R.id.switch_ended_battle).performClick()
        other.findViewById<View>(R.id.txt_following_followers_notifications).performClick()
        val follows = open(FollowingfollowersSettingsActivity::class.java, shadowOf(other).nextStartedActivity)
        follows.findViewById<Switch>(R.id.switch_approve_follow_requests).performClick()
        // Expected values invert the starting ones; for example, ended_battles 1 becomes 0.
        val ended = if (start.getString("ended_battles") == "1") "0" else "1"
        val approve = if (start.getString("approve_requests") == "1") "0" else "1"
        // Both switches save independently, so one poll waits until both values show on the
        // server.
        idleUntil(what = "settings saved") {
            serverSettings().let { it.getString("ended_battles") == ended && it.getString("approve_requests") == approve }
        }

        val reopened = open(OtherNotificationsActivity::class.java, clickPreference(openSettings(), R.string.key_notifications))
        reopened.findViewById<View>(R.id.txt_battles_notifications).performClick()
        val battlesAgain = open(BattleSettingsActivity::class.java, shadowOf(reopened).nextStartedActivity)
        assertEquals(ended == "1", battlesAgain.findViewById<Switch>(R.id.switch_ended_battle).isChecked)
        reopened.findViewById<View>(R.id.txt_following_followers_notifications).performClick()
        val followsAgain = open(FollowingfollowersSettingsActivity::class.java, shadowOf(reopened).nextStartedActivity)
        assertEquals(approve == "1", followsAgain.findViewById<Switch>(R.id.switch_approve_follow_requests).isChecked)
    }

    @Test
    fun refusalsFromTheServerAreShownAndAnUnloadedSettingIsHidden() {
        // An account the server does not know: read_settings and set_user_settings both answer error:true.
        SessionManager(app).setUserId(999_999)
        // With the unknown id, loading fails and the hub shows msg_error_loading.
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        idleUntil(what = "loading error toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_error_loading) }

        // Opened before the settings were loaded: no protect_battles in the map, so the row is hidden.
        val screen = open(PrivateAccountActivity::class.java,
            Intent(app, PrivateAccountActivity::class.java).putExtra("settingsMap", HashMap<String, String>()))
        assertEquals(View.GONE, screen.findViewById<LinearLayout>(R.id.linear_private_account_setting).visibility)
        // The checkbox still works while its row is hidden, and the save attempt for the unknown
        // user is refused with msg_error_saving.
        screen.findViewById<CheckBox>(R.id.checkboxProtectBattles).performClick()
        idleUntil(what = "saving error toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_error_saving) }
    }

    @Test
    fun darkThemeChosenInSettingsIsKeptAndApplied() {
        val settings = openSettings()
        val pref = fragment(settings).findPreference(settings.getString(R.string.dark_theme))
        pref.onPreferenceClickListener.onPreferenceClick(pref)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Index 2 of the theme choice dialog is expected to select MODE_NIGHT_YES.
        dialog.selectedIndex = 2
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The choice is stored in the session and applied to AppCompatDelegate at once, without a
        // restart.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SessionManager(app).isDarkTheme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aboutUsShowsTheApp() {
        val about = open(AboutusActivity::class.java, clickPreference(openSettings(), R.string.key_about_us))
        assertEquals(app.getString(R.string.app_name), about.findViewById<TextView>(R.id.about_app_name).text.toString())
        assertEquals(app.getString(R.string.lc_about_text), about.findViewById<TextView>(R.id.about_text).text.toString())
    }

    @Test
    fun pushSwitchHelpEntriesAndEntriesNotReadyYet() {
        val settings = openSettings()
        val fragment = fragment(settings)
        val push = fragment.findPreference(settings.getString(R.string.lbl_notifications_new_message)) as SwitchPreference
        // The switch is flipped from its current state, so the test does not depend on the stored
        // default.
        val pushOn = push.isChecked
        push.onPreferenceChangeListener.onPreferenceChange(push, !pushOn)
        assertEquals(!pushOn, push.isChecked)
        // OneSignal's push-disabled flag must be the opposite of the switch state after each
        // change.
        assertEquals(pushOn, OneSignal.isPushDisabled)
        push.onPreferenceChangeListener.onPreferenceChange(push, pushOn)
        assertEquals(!pushOn, OneSignal.isPushDisabled)

        // Security help opens the help page in a browser.
        val help = clickPreference(settings, R.string.key_security_help)
        // The help entry only needs to start an ACTION_VIEW Intent; its URL is not checked.
        assertEquals(Intent.ACTION_VIEW, help.action)
        // Comment controls and muted accounts only say "coming soon": nothing starts MutedAccountActivity.
        for (key in listOf(R.string.key_comment_controls, R.string.key_muted_accounts)) {
            val pref = fragment.findPreference(settings.getString(key))
            pref.onPreferenceClickListener.onPreferenceClick(pref)
            assertEquals(app.getString(R.string.msg_coming_soon), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
            // A null next Intent shows that the click only opened the dialog.
            assertNull(shadowOf(settings).nextStartedActivity)
            // Dismissing the dialog keeps the next loop pass from reading this same one.
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Opened directly, the muted accounts screen shows only its layout.
        val muted = Robolectric.buildActivity(MutedAccountActivity::class.java).setup().get()
        // Only the up-navigation flag of the action bar is checked.
        assertTrue(muted.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    companion object {
        /**
         * Shared by all instances, because JUnit builds a new instance for each test, so each
         * setUp registers a distinct settings user.
         */
        private var counter = 0
    }
}
