/*
 * Exercises each way the app signs a user in under Robolectric. This covers the hub's buttons, the
 * Google and Facebook hand-off through loginWithFacebookOrGoogle, the Discord authorization
 * request, username and password login, and registration. Helpers build the hub and open
 * LoginActivity or RegisterActivity from the intent the hub actually started. They then fill the
 * form and tap its button. Each test waits with idleUntil for the backend's answer and checks the
 * next screen, the session, the local SQLite user, Firebase Auth and the toast or dialog shown.
 * setUp resets the backend, Firebase, the static DeleteAccountActivity.isAlreadyDeleted flag and
 * the package signatures before every test.
 */
package com.alrafen.sociabatt.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.LoginActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.RegisterActivity
import com.alrafen.sociabatt.view.ResetPasswordActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.SplashTopicsActivity
import com.facebook.FacebookActivity
import com.google.firebase.auth.FirebaseAuth
import net.openid.appauth.AuthorizationManagementActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)

    companion object { private var n = 0 }
    /**
     * Same counter scheme as the other start tests, with an x suffix: the first call fresh("gina")
     * gives "gina1x".
     */
    private fun fresh(name: String) = "$name${++n}x"

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        FirebaseAuth.resetForTesting()
        // This static flag outlives a single test in the JVM. It is cleared here so the assertTrue
        // checks on it below prove the flag was set in that test.
        DeleteAccountActivity.isAlreadyDeleted = false
        // An installed app is signed; Robolectric's package record has none (the sign-in screens read them).
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
    }

    /**
     * setup() drives the hub through create, start and resume, so its buttons are ready to click.
     */
    private fun hub() = Robolectric.buildActivity(SocialLoginActivity::class.java).setup().get()

    private fun dialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    /**
     * Robolectric removes each started intent from the queue as it is read, so a second call
     * returns the next one.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /**
     * Goes through the hub as a user would and returns the login screen right after the tap,
     * before the server has answered.
     */
    private fun login(user: String, password: String): LoginActivity {
        val hub = hub()
        hub.findViewById<Button>(R.id.loginView).performClick()
        // LoginActivity is built from the intent the hub started, so it gets whatever extras the
        // real flow passes.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.input_username).setText(user)
        login.findViewById<EditText>(R.id.input_password).setText(password)
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        return login
    }

    // ------------------------------------------------------------------ hub, Google and Facebook

    @Test
    fun hubOpensEachWayToSignIn() {
        val hub = hub()
        // next() consumes each intent, so every click in the loop is matched against its own
        // start.
        for ((button, screen) in listOf(R.id.loginView to LoginActivity::class.java, R.id.link_register to RegisterActivity::class.java,
                R.id.link_reset to ResetPasswordActivity::class.java)) {
            hub.findViewById<android.view.View>(button).performClick()
            assertEquals(screen.name, next(hub))
        }
        hub.findViewById<Button>(R.id.googleView).performClick()
        // The Google button starts its sign-in for a result; only the request code is checked.
        assertEquals(9001, shadowOf(hub).nextStartedActivityForResult.requestCode)
        hub.findViewById<Button>(R.id.facebookView).performClick()
        val facebook = shadowOf(hub).nextStartedActivityForResult
        // The Facebook button hands off to the SDK's FacebookActivity.
        assertEquals(FacebookActivity::class.java.name, facebook.intent.component!!.className)
    }

    @Test
    fun googleAnswerSignsInThroughTheServerAndOpensTopicsFirst() {
        // A new address means the first social sign-in creates a new account, which is why the
        // topics screen opens first.
        val email = fresh("gina") + "@mail.test"
        val hub = hub()
        // Where handleSignInResult hands on the Google account (the SDK itself cannot answer here).
        hub.loginWithFacebookOrGoogle("g-$email", "Gina", "Lopez", email, "social_login", "google")
        // The hub finishes once the social_login answer has been handled.
        idleUntil(what = "the social_login answer") { hub.isFinishing }

        assertEquals(SplashTopicsActivity::class.java.name, next(hub))
        assertTrue(session.isLoggedIn)
        assertEquals(email, session.userEmail)
        // googleId keeps the id passed in, and the email is stored in both the session and the
        // local SQLite user.
        assertEquals("g-$email", session.googleId)
        assertEquals(email, SQLiteHandler(app).getUserDetails()["email"])
        assertEquals(app.getString(R.string.msg_signedin_successfully), ShadowToast.getTextOfLatestToast())

        // A second sign-in with the same id is not a first start, so it goes straight to
        // MainActivity.
        val again = hub()
        again.loginWithFacebookOrGoogle("g-$email", "Gina", "Lopez", email, "social_login", "google")
        idleUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, next(again))
    }

    @Test
    fun socialSignInRefusesAnotherLinkAndSendsAPendingDeletionToTheDeleteScreen() {
        val name = fresh("fred")
        val email = "$name@mail.test"
        // The account is registered first with the same email that the Facebook sign-ins below
        // send.
        val answer = AppTestSupport.register(name, email = email)
        val hub = hub()
        // The first Facebook id signs in to that account.
        hub.loginWithFacebookOrGoogle("fb-1-$name", "Fred", "Tester", email, "social_login", "facebook")
        idleUntil { hub.isFinishing }

        val other = hub()
        // A different Facebook id for the same email is refused with the merging dialog, and the
        // hub stays open.
        other.loginWithFacebookOrGoogle("fb-2-$name", "Fred", "Tester", email, "social_login", "facebook")
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(app.getString(R.string.msg_error_in_merging), dialogText())
        assertFalse(other.isFinishing)

        // Deleting with the registered password secret12 puts the account into a pending deletion.
        AppTestSupport.post("settings", mapOf("post_type" to "delete_account", "uid" to answer.getJSONObject("user").getString("pk_user_id"),
            "password" to "secret12", "reason" to "1"))
        val third = hub()
        // The first id still signs in, but it lands on DeleteAccountActivity. That sets the static
        // flag and leaves userStatus "3" in the session.
        third.loginWithFacebookOrGoogle("fb-1-$name", "Fred", "Tester", email, "social_login", "facebook")
        idleUntil { third.isFinishing }
        assertEquals(DeleteAccountActivity::class.java.name, next(third))
        assertTrue(DeleteAccountActivity.isAlreadyDeleted)
        assertEquals("3", session.userStatus)
    }

    // ------------------------------------------------------------------ Discord

    @Test
    fun discordStartsTheAppAuthAuthorizationRequest() {
        // A browser must be installed for AppAuth to pick one; Robolectric has none.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        // The browser gets a package record with a signature and application info, plus an
        // activity whose filter accepts browsable VIEW intents for http and https.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = browser.packageName
            signatures = arrayOf(Signature("0a0b"))
            applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })

        val hub = hub()
        hub.findViewById<Button>(R.id.discordView).performClick()
        // Discord starts AuthorizationManagementActivity for a result with request code 200.
        val started = shadowOf(hub).nextStartedActivityForResult
        assertEquals(200, started.requestCode)
        assertEquals(AuthorizationManagementActivity::class.java.name, started.intent.component!!.className)
        @Suppress("DEPRECATION")
        val authorize = (started.intent.getParcelableExtra<Intent>("authIntent"))!!.data!!
        // The request is an authorization-code request for the identify and email scopes, and it
        // returns to the REDIRECT_URI that the hub declares.
        assertEquals("discord.com", authorize.host)
        assertEquals("code", authorize.getQueryParameter("response_type"))
        assertEquals("identify email", authorize.getQueryParameter("scope"))
        assertEquals(SocialLoginActivity.REDIRECT_URI, authorize.getQueryParameter("redirect_uri"))

        // The sign-up screen offers the same button.
        hub.findViewById<android.view.View>(R.id.link_register).performClick()
        // The sign-up screen is built from the hub's intent, and its Discord button starts the
        // same request with the same request code.
        val form = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        form.findViewById<Button>(R.id.discordView).performClick()
        assertEquals(200, shadowOf(form).nextStartedActivityForResult.requestCode)
    }

    // ------------------------------------------------------------------ login

    @Test
    fun loginStoresTheSessionAndTheLocalUserAndSignsInToFirebase() {
        val name = fresh("lena")
        AppTestSupport.register(name)
        // No Firebase user exists beforehand, so the one asserted at the end comes from this
        // login.
        assertNull(FirebaseAuth.getInstance().currentUser)

        val login = login("$name@mail.test", "secret12")
        idleUntil(what = "the normal_login answer") { login.isFinishing }

        assertEquals(SplashTopicsActivity::class.java.name, next(login))
        assertTrue(session.isLoggedIn)
        // The session keeps userStatus "1" and the typed password.
        assertEquals("1", session.userStatus)
        assertEquals("secret12", session.password)
        assertEquals(name, SQLiteHandler(app).getUserDetails()["username"])
        // The login typed the email, and Firebase holds that same address.
        assertEquals("$name@mail.test", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPasswordAndGoesToTheFeedAfterTheFirstTime() {
        val name = fresh("omar")
        AppTestSupport.register(name)

        // A password of only spaces counts as missing. The toast and field error are checked
        // without waiting.
        val blank = login(name, "   ")
        assertEquals(app.getString(R.string.msg_contains_error), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.msg_field_required), blank.findViewById<EditText>(R.id.input_password).error)
        blank.findViewById<EditText>(R.id.input_password).setText("")
        // With the field cleared, the sign-in button is disabled.
        assertFalse(blank.findViewById<Button>(R.id.btn_sign_in).isEnabled)

        // A wrong password gets the wrong-credentials dialog, while the screen stays open and the
        // session stays signed out.
        val wrong = login(name, "not-it")
        idleUntil(what = "the refusal") { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(app.getString(R.string.msg_wrong_credentials), dialogText())
        assertFalse(wrong.isFinishing)
        assertFalse(session.isLoggedIn)

        val first = login(name, "secret12")
        idleUntil { first.isFinishing }
        assertEquals(SplashTopicsActivity::class.java.name, next(first))
        // The first successful login of the account opens topics, and the second opens
        // MainActivity.
        val second = login(name, "secret12")
        idleUntil { second.isFinishing }
        assertEquals(MainActivity::class.java.name, next(second))

        // session.userId, stored by the logins above, supplies the uid for delete_account.
        AppTestSupport.post("settings", mapOf("post_type" to "delete_account", "uid" to session.userId.toString(), "password" to "secret12", "reason" to "1"))
        // A login during the pending deletion opens DeleteAccountActivity instead of the feed.
        val pending = login(name, "secret12")
        idleUntil { pending.isFinishing }
        assertEquals(DeleteAccountActivity::class.java.name, next(pending))
        assertTrue(DeleteAccountActivity.isAlreadyDeleted)
        assertEquals("3", session.userStatus)

        // Thirty days on, the account is deleted: the refused login leaves the app signed out.
        session.setLogin(false)
        // Moves the server clock 31 days forward, which is 2,678,400,000 ms.
        AppTestSupport.server.shiftClock(Duration.ofDays(31).toMillis())
        try {
            login(name, "secret12")
            idleUntil(what = "the refusal") {
                (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == app.getString(R.string.msg_account_deleted)
            }
            assertFalse(session.isLoggedIn)
        } finally {
            // Moves the clock back by the same amount even if the wait or an assertion throws, so
            // later tests see the unshifted clock.
            AppTestSupport.server.shiftClock(-Duration.ofDays(31).toMillis())
        }
    }

    // ------------------------------------------------------------------ register

    private fun register(first: String, last: String, user: String, email: String, password: String): RegisterActivity {
        // Opens sign-up from the hub, fills all five fields and taps register. It returns before
        // the answer arrives.
        val hub = hub()
        hub.findViewById<android.view.View>(R.id.link_register).performClick()
        val form = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        form.findViewById<EditText>(R.id.input_firstname).setText(first)
        form.findViewById<EditText>(R.id.input_lastname).setText(last)
        form.findViewById<EditText>(R.id.input_username).setText(user)
        form.findViewById<EditText>(R.id.input_email).setText(email)
        form.findViewById<EditText>(R.id.input_password).setText(password)
        form.findViewById<Button>(R.id.btn_register).performClick()
        return form
    }

    @Test
    fun registerCreatesTheAccountAndLeadsBackToSignIn() {
        val name = fresh("rita")
        val form = register("Rita", "Moreau", name, "$name@mail.test", "Secret#12")
        idleUntil(what = "the register answer") { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(app.getString(R.string.msg_user_registred), dialogText())
        // Registering also leaves a Firebase user signed in with the new email.
        assertEquals("$name@mail.test", FirebaseAuth.getInstance().currentUser!!.email)

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick()
        assertEquals(SocialLoginActivity::class.java.name, next(form))
        // Confirming the dialog starts the hub and finishes the form.
        assertTrue(form.isFinishing)
        // The server then accepts the chosen password for the new name.
        assertFalse(AppTestSupport.signIn(name, "Secret#12").getBoolean("error"))
    }

    @Test
    fun registerRefusesATakenEmailAndAShortPassword() {
        val name = fresh("theo")
        AppTestSupport.register(name)

        // The email is already taken, so it is refused with a toast even though the username is
        // new, and no dialog opens.
        register("Theo", "Blanc", fresh("other"), "$name@mail.test", "Secret#12")
        idleUntil(what = "the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_user_exist) }
        assertFalse(ShadowDialog.getLatestDialog() is MaterialDialog)

        // "abc" has 3 characters, under the minimum of 6 passed to msg_min_length. The refusal is
        // shown without waiting for any answer.
        val short = register("Theo", "Blanc", fresh("short"), fresh("short") + "@mail.test", "abc")
        assertEquals(app.getString(R.string.msg_contains_error), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.msg_min_length, 6), short.findViewById<EditText>(R.id.input_password).error)
    }
}
