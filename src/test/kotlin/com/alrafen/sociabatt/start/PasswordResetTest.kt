/*
 * Drives the password-reset flow end to end under Robolectric against the test backend from
 * AppTestSupport. It covers two screens: the request screen, which has the server mail a link, and
 * the screen that link opens to set a new password. Each test registers its own account and counts
 * the backend's sent mails before acting, so it can check for exactly one new mail or none. It
 * then waits with idleUntil for the asynchronous answer before asserting on the newest dialog or
 * toast. setUp calls startBackend and resets Firebase Auth before every test, because some tests
 * leave a Firebase user behind.
 */
package com.alrafen.sociabatt.start

import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.LoginActivity
import com.alrafen.sociabatt.view.ResetConfirmPassword
import com.alrafen.sociabatt.view.ResetPasswordActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
    /**
     * These are getters rather than stored values, so each use reads the Application and server of
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = AppTestSupport.server

    /**
     * The counter lives in the companion object and keeps counting across tests, so no two fresh
     * names in a run repeat.
     */
    companion object { private var n = 0 }
    /**
     * The first call fresh("mia") gives "mia1r", and the next call ends in "2r". The trailing r
     * differs from the suffix the other test classes use.
     */
    private fun fresh(name: String) = "$name${++n}r"

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        FirebaseAuth.resetForTesting()
    }

    /**
     * Opens the request screen, types the text and taps reset. It returns right after the tap,
     * before the server has answered, so callers must wait with idleUntil.
     */
    private fun askReset(text: String): ResetPasswordActivity {
        val screen = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.input_usernameOrEmail).setText(text)
        screen.findViewById<Button>(R.id.btn_reset).performClick()
        return screen
    }

    /**
     * Reads the text of the newest MaterialDialog. It throws if the latest dialog is another kind,
     * so call it only after waiting for a MaterialDialog.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    // ------------------------------------------------------------------ ask for the mail

    @Test
    fun resetAsksTheServerForAMailAndLeadsBackToSignIn() {
        val name = fresh("mia")
        AppTestSupport.register(name)
        // Records the mail count before the request, so the check below asks for exactly one new
        // mail whatever earlier tests sent.
        val mails = server.sentMails().size

        // The spaces around the address test trimming: the mail must go to the bare address
        // asserted below.
        val screen = askReset("  $name@mail.test ")
        idleUntil(what = "the reset answer") { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(app.getString(R.string.msg_email_reset_password), dialogText())
        assertEquals(mails + 1, server.sentMails().size)
        assertEquals("$name@mail.test", server.sentMails().last().to)

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the dialog must start the sign-in hub.
        assertEquals(SocialLoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetRefusesAnUnknownAccountAndAPendingDeletion() {
        // This count must still hold at the end, because neither refused request below may send a
        // mail.
        val mails = server.sentMails().size
        // This name was never registered, so the refusal comes as a toast only. The screen stays
        // open with the typed text kept.
        val unknown = askReset(fresh("nobody"))
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_account_not_found) }
        assertTrue(unknown.findViewById<EditText>(R.id.input_usernameOrEmail).text.isNotEmpty())

        val name = fresh("gone")
        // The pk_user_id from the register answer is the uid that the settings endpoint takes for
        // delete_account.
        val id = AppTestSupport.register(name).getJSONObject("user").getString("pk_user_id")
        AppTestSupport.post("settings", mapOf("post_type" to "delete_account", "uid" to id, "password" to "secret12", "reason" to "1"))
        // A reset for an account with a pending deletion is answered with the deleted-account
        // dialog instead of a mail.
        askReset(name)
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(app.getString(R.string.msg_account_deleted), dialogText())
        assertEquals(mails, server.sentMails().size)
    }

    // ------------------------------------------------------------------ the mailed link

    private fun openLink(link: String): ResetConfirmPassword {
        // Starts the confirm screen with the same VIEW intent the system delivers for the link, so
        // the screen reads the link from the intent data.
        val screen = Robolectric.buildActivity(ResetConfirmPassword::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        AppTestSupport.idleUntil(what = "the link check") { true }
        return screen
    }

    /**
     * again defaults to password, so a call with one value saves a matching pair.
     */
    private fun save(screen: ResetConfirmPassword, password: String, again: String = password) {
        screen.findViewById<EditText>(R.id.input_new_password).setText(password)
        screen.findViewById<EditText>(R.id.input_retype_password).setText(again)
        // The save action is an options-menu item, so it is clicked through the shadow rather than
        // through a view.
        shadowOf(screen).clickMenuItem(R.id.action_save_password)
    }

    @Test
    fun mailedLinkSetsANewPasswordThatSignsIn() {
        val name = fresh("noor")
        AppTestSupport.register(name)
        // Signed out, as after a log out: no Firebase user on the device.
        AppTestSupport.post("resetpassword", mapOf("post_type" to "reset_password", "usernameOrEmail" to name, "app_lang" to "en", "device_lang" to "en"))

        // The reset posted just above is the last thing to send a mail, so the newest mail holds
        // its link.
        val link = server.sentMails().last().link
        // The manifest must route the link's VIEW intent to ResetConfirmPassword. resolveActivity
        // returns null otherwise, and the !! fails.
        assertEquals(ResetConfirmPassword::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)!!.activityInfo.name)
        val screen = openLink(link)
        save(screen, "brandnew7")
        // The screen finishes only once the new password is accepted.
        idleUntil(what = "the new password") { screen.isFinishing }
        assertEquals(app.getString(R.string.msg_password_changed), ShadowToast.getTextOfLatestToast())

        // The sign-in hub it opens signs in with the new password.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        // The hub is built from the exact intent the confirm screen started.
        val hub = Robolectric.buildActivity(SocialLoginActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        hub.findViewById<Button>(R.id.loginView).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.input_username).setText(name)
        login.findViewById<EditText>(R.id.input_password).setText("brandnew7")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        idleUntil(what = "the sign-in") { login.isFinishing }
        assertTrue(SessionManager(app).isLoggedIn)
        // The old password must now be refused, so login answers with error set to true.
        assertTrue(AppTestSupport.login(name, "secret12").getBoolean("error"))
    }

    @Test
    fun mailedLinkRefusesUnmatchedPasswordsAndAUsedLink() {
        val name = fresh("ivo")
        AppTestSupport.register(name)
        // This test, unlike the one above, has a Firebase user signed in while the password is
        // saved.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name@mail.test", "secret12")
        AppTestSupport.post("resetpassword", mapOf("post_type" to "reset_password", "usernameOrEmail" to name, "app_lang" to "en", "device_lang" to "en"))
        val link = server.sentMails().last().link

        val screen = openLink(link)
        save(screen, "brandnew7", "brandnew8")
        // The mismatch is checked without waiting: the toast is already shown and the screen stays
        // open.
        assertEquals(app.getString(R.string.msg_pass_matched), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        save(screen, "brandnew7")
        // The matching pair finishes the screen and uses up the link.
        idleUntil { screen.isFinishing }

        // The link was used: opening it again says so and goes back to sign-in.
        val again = openLink(link)
        // This screen finishes on its own after checking the link; no save is needed.
        idleUntil(what = "the link check") { again.isFinishing }
        assertEquals(app.getString(R.string.msg_link_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(SocialLoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
