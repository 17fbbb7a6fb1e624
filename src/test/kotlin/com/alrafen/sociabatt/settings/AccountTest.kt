/*
 * Drives the account screens reached from Settings under Robolectric against a test backend, and
 * checks both what each screen shows and what the server records afterwards. Every test starts
 * from a newly registered, signed-in user whose name carries a counter kept across test instances,
 * so server rows never collide. That user is also signed in to Firebase with the same email and
 * password. Screens are reached as in the app: fromSettings clicks a hub preference and its Intent
 * builds the target activity, and openFromManage adds the Manage Account step. Results are awaited
 * with idleUntil on a toast, a list count or a session field, and confirmed by posting login
 * requests straight to the server.
 */
package com.alrafen.sociabatt.settings

import android.content.Intent
import android.content.res.Configuration
import android.preference.PreferenceFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.preferences.DeactivateAccountActivity
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.preferences.ManageAccountActivity
import com.alrafen.sociabatt.preferences.SendFeedbackActivity
import com.alrafen.sociabatt.preferences.SettingsActivity
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.BlockedUsersActivity
import com.alrafen.sociabatt.view.ChangeLanguageActivity
import com.alrafen.sociabatt.view.ChangePasswordActivity
import com.alrafen.sociabatt.view.DownloadDataActivity
import com.alrafen.sociabatt.view.HistoryLoginActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The account screens reached from Settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Both are getters, so each access builds a new SessionManager over the current application,
     * and assertions read whatever the screens have stored by then.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)
    private lateinit var name: String
    /**
     * Server id returned by registerAndSignIn. It stays a string because it goes straight into
     * post maps, and toInt is used only for the local database row.
     */
    private var userId = ""

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        FirebaseAuth.resetForTesting()
        // The companion counter outlives each test instance, giving names account0, account1 and
        // so on, so every test registers its own user.
        name = "account${counter++}"
        userId = AppTestSupport.registerAndSignIn(name)
        // LoginActivity signs in to Firebase as well; the password screens re-authenticate there.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@mail.test", "secret12")
    }

    @After
    fun tearDown() {
        // isAlreadyDeleted is a static flag that the deletion test sets to true. Resetting it
        // keeps later tests from opening DeleteAccountActivity in cancel mode.
        DeleteAccountActivity.isAlreadyDeleted = false
    }

    /** Clicks the Settings entry [key] and returns the Intent it started. */
    private fun fromSettings(key: Int): Intent {
        // A fresh SettingsActivity is built for every call. The preference is found through the
        // PreferenceFragment hosted in android.R.id.content, and its click listener is invoked
        // directly instead of through a view click.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val pref = fragment.findPreference(settings.getString(key))
        pref.onPreferenceClickListener.onPreferenceClick(pref)
        // nextStartedActivity removes the Intent it returns, so a second call on the same activity
        // would give the next started Intent or null.
        return shadowOf(settings).nextStartedActivity
    }

    private fun laidOut(list: RecyclerView): RecyclerView {
        // RecyclerView creates view holders only after measure and layout. Forcing an exact 1080
        // by 4000 pixel size leaves room for the rows being read, so
        // findViewHolderForAdapterPosition returns them instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    /**
     * Posts a normal_login straight to the backend and returns its JSON answer. Tests use it to
     * check the server's view of the password and of userStatus, independent of the screens.
     */
    private fun login(password: String) = post("login", mapOf("post_type" to "normal_login", "username" to name, "password" to password,
        "user_agent" to "test", "app_lang" to "en", "device_lang" to "en", "device_type" to "test"))

    /**
     * Waits until the latest toast text equals the string resource id, compared as resolved text.
     */
    private fun toast(id: Int) = idleUntil(what = app.getString(id)) { ShadowToast.getTextOfLatestToast() == app.getString(id) }

    @Test
    fun blockedUsersAreListedAndOpenTheirProfile() {
        // Before anyone is blocked, the screen must show its empty-state view once loading
        // finishes.
        val empty = Robolectric.buildActivity(BlockedUsersActivity::class.java, fromSettings(R.string.key_blocked_users)).setup().get()
        idleUntil(what = "nobody blocked") { empty.findViewById<View>(R.id.linear_no_user_blocked).visibility == View.VISIBLE }

        // Registering the second user signs it in, so signIn(name) makes the test user current
        // again before the block is posted.
        val pest = AppTestSupport.registerAndSignIn("pest$name")
        AppTestSupport.signIn(name)
        // set_unset_following with status 0 from userId toward pest is the request this test
        // relies on to put pest on the blocked list, which must then hold exactly one row.
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to userId, "follower_id" to pest, "status" to "0"))
        val screen = Robolectric.buildActivity(BlockedUsersActivity::class.java, fromSettings(R.string.key_blocked_users)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.blocked_users_view)
        idleUntil(what = "blocked users") { list.adapter?.itemCount == 1 }
        val row = laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows first and last name. For name account0 the registered user is pestaccount0
        // and the expected text is Pestaccount0 Tester.
        assertEquals("Pest$name Tester", row.findViewById<TextView>(R.id.user_name).text.toString())
        row.performClick()
        assertEquals(UserProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginHistoryListsMySignIns() {
        // An extra sign-in on top of setUp's, so the history holds several entries. The test waits
        // for exactly three and reads the device name from position 1.
        AppTestSupport.signIn(name)
        val screen = Robolectric.buildActivity(HistoryLoginActivity::class.java, fromSettings(R.string.key_login_history)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.logins_view)
        idleUntil(what = "login history") { list.adapter?.itemCount == 3 }
        assertEquals("test", laidOut(list).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.device_name).text.toString())
    }

    @Test
    fun changePasswordKeepsTheNewOneForTheNextSignIn() {
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, fromSettings(R.string.key_change_password)).setup().get()
        screen.findViewById<EditText>(R.id.input_current_password).setText("secret12")
        screen.findViewById<EditText>(R.id.input_new_password).setText("better34")
        screen.findViewById<EditText>(R.id.input_retype_password).setText("better34")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_save_profile))
        toast(R.string.msg_password_changed)
        // The new password must be stored in the session as well as sent to the server, and the
        // screen then moves on to MainActivity.
        assertEquals("better34", session.password)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Direct logins prove the server changed: the new password succeeds and the old one now
        // fails.
        assertEquals(false, login("better34").getBoolean("error"))
        assertEquals(true, login("secret12").getBoolean("error"))
    }

    @Test
    fun wrongCurrentPasswordMismatchAndShortPasswordsAreRefused() {
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, fromSettings(R.string.key_change_password)).setup().get()
        val current = screen.findViewById<EditText>(R.id.input_current_password)
        val new = screen.findViewById<EditText>(R.id.input_new_password)
        val retype = screen.findViewById<EditText>(R.id.input_retype_password)
        // The new passwords match, so only the current-password check can refuse this attempt.
        current.setText("wrong999"); new.setText("better34"); retype.setText("better34")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_save_profile))
        toast(R.string.msg_wrong_current_password)

        // The current password is right now, but the retyped password differs in its last
        // character.
        current.setText("secret12"); retype.setText("better35")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_save_profile))
        toast(R.string.msg_pass_matched)

        // Too short: the form is refused before anything is sent.
        ShadowToast.reset()
        new.setText("abc"); retype.setText("abc")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_save_profile))
        // A too-short password is refused with an error on the new-password field instead of a
        // toast.
        assertTrue(new.error != null)
        idleUntil { true }
        // ShadowToast was reset just before, so null means no toast at all appeared for this
        // attempt.
        assertNull(ShadowToast.getTextOfLatestToast())
        // The old password still signs in, so none of the three refused attempts changed it on the
        // server.
        assertEquals(false, login("secret12").getBoolean("error"))
    }

    @Test
    fun aSocialAccountSetsItsFirstPassword() {
        // A Google-linked account is created through social_login directly rather than through the
        // UI. Its id, email and Google id are then written into the session by hand, as a social
        // sign-in would leave them.
        val answer = post("login", mapOf("post_type" to "social_login", "social_type" to "google", "social_id" to "g-$name",
            "email" to "social$name@mail.test", "first_name" to "Social", "last_name" to "Tester", "app_lang" to "en",
            "device_lang" to "en", "user_agent" to "test", "device_type" to "test"))
        val user = answer.getJSONObject("user")
        session.setUserId(user.getString("pk_user_id").toInt())
        session.setUserEmail(user.getString("email"))
        session.setGoogleId("g-$name")
        // With an empty session password, the screen is expected to hide the current-password
        // field and ask only for the new one.
        session.setPassword("")

        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, fromSettings(R.string.key_change_password)).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.input_current_password).visibility)
        screen.findViewById<EditText>(R.id.input_new_password).setText("first123")
        screen.findViewById<EditText>(R.id.input_retype_password).setText("first123")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_save_profile))
        toast(R.string.msg_password_changed)
        assertEquals("first123", session.password)
        // The first password is checked by a normal login with the username the server assigned to
        // the social account.
        assertEquals(false, post("login", mapOf("post_type" to "normal_login", "username" to user.getString("username"),
            "password" to "first123", "device_type" to "test")).getBoolean("error"))
    }

    @Test
    fun chosenLanguageShowsTheAppInThatLanguage() {
        // Resolves a string in a given language by copying the current configuration with another
        // locale, independent of the language stored in the session.
        fun inLocale(language: String, id: Int) =
            app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale(language)) }).getString(id)
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java, fromSettings(R.string.key_change_language)).setup().get()
        // With no language chosen yet, the device option starts checked.
        assertTrue(screen.findViewById<RadioButton>(R.id.radio_language_device).isChecked)

        for ((button, language) in listOf(R.id.radio_language_french to "fr", R.id.radio_language_arab to "ar", R.id.radio_language_english to "en")) {
            // A fresh chooser is built for each language. The radio click alone stores the choice;
            // no save action is involved.
            Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get().findViewById<View>(button).performClick()
            assertEquals(language, session.userLanguage)
            // A newly built screen must render in the chosen language, shown by the spinner's
            // first item and the submit button text.
            val reopened = Robolectric.buildActivity(SendFeedbackActivity::class.java).setup().get()
            assertEquals(inLocale(language, R.string.lbl_suggestion_feedback),
                reopened.findViewById<Spinner>(R.id.spSuggestionType).adapter.getItem(0).toString())
            assertEquals(mapOf("fr" to "Envoyer", "ar" to "إرسال", "en" to "Submit")[language], reopened.findViewById<Button>(R.id.btn_submit).text.toString())
            // Reopening the chooser must show the stored language checked.
            assertTrue(Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
                .findViewById<RadioButton>(mapOf("fr" to R.id.radio_language_french, "ar" to R.id.radio_language_arab, "en" to R.id.radio_language_english)[language]!!).isChecked)
        }
        // Guards the loop above: if English and French resolved to the same text, the spinner
        // checks would pass without any language change.
        assertNotEquals(inLocale("en", R.string.lbl_suggestion_feedback), inLocale("fr", R.string.lbl_suggestion_feedback))

        Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get().findViewById<View>(R.id.radio_language_device).performClick()
        // Choosing the device option stores the current default language code, compared here
        // against Locale.getDefault().
        assertEquals(Locale.getDefault().language, session.userLanguage)
        assertTrue(Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
            .findViewById<RadioButton>(R.id.radio_language_device).isChecked)
    }

    /**
     * Opens Manage Account from Settings, clicks one of its entries, and builds the started
     * activity from the Intent. Any button other than the deactivate entry is taken to lead to
     * DeleteAccountActivity.
     */
    private fun openFromManage(button: Int): android.app.Activity {
        val manage = Robolectric.buildActivity(ManageAccountActivity::class.java, fromSettings(R.string.key_manage_account)).setup().get()
        manage.findViewById<View>(button).performClick()
        val intent = shadowOf(manage).nextStartedActivity
        val cls = if (button == R.id.txt_deactivate_account) DeactivateAccountActivity::class.java else DeleteAccountActivity::class.java
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun reasons(screen: android.app.Activity): RadioGroup {
        val group = screen.findViewById<RadioGroup>(R.id.radioGroup)
        // The reasons are filled in asynchronously. Waiting for more than one child keeps tests
        // from picking a radio button before the list is loaded.
        idleUntil(what = "close-account reasons") { group.childCount > 1 }
        return group
    }

    @Test
    fun deactivateWithAReasonLogsOutAndClearsTheLocalUser() {
        // A local user row is added first, so the test can show that deactivation empties the
        // SQLite user table.
        val db = SQLiteHandler(app)
        db.addUser(name, "$name@mail.test", session.userUid, "2024-01-01 00:00:00", userId.toInt(), "$name Tester")
        val screen = openFromManage(R.id.txt_deactivate_account)
        val group = reasons(screen)
        (group.getChildAt(0) as RadioButton).isChecked = true
        screen.findViewById<TextView>(R.id.input_password).text = "secret12"
        screen.findViewById<View>(R.id.link_deactivate).performClick()
        // After deactivation the session status is expected to be 5, and the server reports the
        // same userStatus on a later login.
        idleUntil(what = "deactivated") { session.userStatus == "5" }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.msg_deactivate), dialog.contentView!!.text.toString())
        // Logging out happens only on confirming the dialog: that leads to SocialLoginActivity and
        // leaves the local user table empty.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(SocialLoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(db.userDetails.isEmpty())
        assertEquals("5", login("secret12").getString("userStatus"))
    }

    @Test
    fun deleteNeedsAReasonTextForOtherAndTheRightPasswordAndCanBeCancelled() {
        val screen = openFromManage(R.id.txt_delete_account)
        val group = reasons(screen)
        val password = screen.findViewById<TextView>(R.id.input_password)
        val delete = screen.findViewById<View>(R.id.btn_delete_account)
        fun tapDelete() = delete.performClick()
        // With no reason selected, the first tap is refused.
        tapDelete()
        toast(R.string.msg_reason_not_selected)

        (group.getChildAt(group.childCount - 1) as RadioButton).isChecked = true
        // Selecting the last reason reveals the free-text field, which must then be filled before
        // deletion proceeds.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.etOtherReason).visibility)
        tapDelete()
        toast(R.string.msg_explain_other_reason)

        screen.findViewById<EditText>(R.id.etOtherReason).setText("Too many battles")
        // The reason and its text are valid now, so only the password can cause this refusal.
        password.text = "wrong999"
        tapDelete()
        toast(R.string.msg_invalid_password)

        password.text = "secret12"
        tapDelete()
        // The session status for a pending deletion is expected to be 3, and a direct login
        // reports the same status.
        idleUntil(what = "deletion pending") { session.userStatus == "3" }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("3", login("secret12").getString("userStatus"))
        // Confirming the dialog also signs the user out of Firebase.
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Signing in again with the deletion pending opens this screen to cancel it.
        AppTestSupport.signIn(name)
        // The test sets the static flag itself to open the screen in cancel mode, and tearDown
        // resets it afterwards.
        DeleteAccountActivity.isAlreadyDeleted = true
        val again = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.lbl_cancel_deletion), again.findViewById<TextView>(R.id.btn_delete_account).text.toString())
        again.findViewById<View>(R.id.btn_delete_account).performClick()
        toast(R.string.msg_cancel_deleted)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        // After the cancel, the server reports userStatus 1 again.
        assertEquals("1", login("secret12").getString("userStatus"))

        // Deleting again after the cancel, with no Firebase user signed in.
        val later = openFromManage(R.id.txt_delete_account)
        (reasons(later).getChildAt(0) as RadioButton).isChecked = true
        later.findViewById<TextView>(R.id.input_password).text = "secret12"
        later.findViewById<View>(R.id.btn_delete_account).performClick()
        idleUntil(what = "deletion pending again") { session.userStatus == "3" }
    }

    @Test
    fun downloadMyDataOncePerWeek() {
        val screen = Robolectric.buildActivity(DownloadDataActivity::class.java, fromSettings(R.string.key_data_download)).setup().get()
        val button = screen.findViewById<Button>(R.id.btn_sign_email)
        val password = screen.findViewById<EditText>(R.id.input_password_data)
        // A wrong password is refused with a toast before any dialog appears.
        password.setText("wrong999")
        button.performClick()
        toast(R.string.msg_invalid_password)

        password.setText("secret12")
        button.performClick()
        // The as? cast lets the wait keep polling while the latest dialog is missing or not a
        // MaterialDialog.
        idleUntil(what = "download question") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == app.getString(R.string.download_question) }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Once confirmed, the follow-up dialog names the account's email address.
        idleUntil(what = "confirmation") { (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString().contains("$name@mail.test") }

        // A second request is answered with a dialog giving the days to wait. The spaces around 7
        // keep a number such as 17 from matching.
        button.performClick()
        idleUntil(what = "days to wait") { (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString().contains(" 7 ") }
    }

    @Test
    fun feedbackIsSubmittedAsATicket() {
        val screen = Robolectric.buildActivity(SendFeedbackActivity::class.java, fromSettings(R.string.key_report_problem)).setup().get()
        val submit = screen.findViewById<Button>(R.id.btn_submit)
        // Submit starts disabled. Text consisting only of spaces enables it, but is refused with a
        // toast on submit.
        assertTrue(!submit.isEnabled)
        screen.findViewById<EditText>(R.id.input_your_suggestion).setText("   ")
        submit.performClick()
        toast(R.string.msg_ticket_notsubmitted)

        screen.findViewById<EditText>(R.id.input_your_suggestion).setText("Please add dark mode everywhere")
        submit.performClick()
        toast(R.string.msg_ticketsumbitted_successfully)
        // A submitted ticket returns to SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    companion object {
        /**
         * Shared by all instances, because JUnit builds a new instance for each test. It only
         * grows during one run.
         */
        private var counter = 0
    }
}
