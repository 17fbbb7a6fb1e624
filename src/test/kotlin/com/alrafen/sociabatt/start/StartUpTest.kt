/*
 * Checks what happens when the app starts. It covers the Application's setup of push, bug
 * reporting and image loading, and how a saved language and night mode reach a new Application. It
 * also checks the headers each backend request carries and where the splash screen sends the user.
 * splashRoute models one launch: it starts the splash, advances the main looper by
 * AppConfig.SPLASH_TIME_OUT and returns the intent the splash started. setUp points the
 * PrefManager singleton at the current test's Application through the useApplication extension at
 * the end of the file, so launch flags are read from this test's preferences.
 */
package com.alrafen.sociabatt.start

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.SplashScreenActivity
import com.alrafen.sociabatt.view.SplashTopicsActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.alrafen.sociabatt.view.WelcomeActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.instabug.library.Instabug
import com.onesignal.OneSignal
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * The cast fails unless the test Application is an AppController.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppController

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        PrefManager.instance.useApplication(app)
    }

    /** Launches the splash screen, lets its delay pass, and returns the screen it started. */
    private fun splashRoute(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.SPLASH_TIME_OUT))
        // The splash must finish itself once it has routed.
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun startUpSetsUpPushBugReportingAndOpensAPushedItem() {
        // The Application registers itself as the static instance.
        assertSame(app, AppController.instance)
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        assertFalse(OneSignal.isPushDisabled)
        assertSame(app, Instabug.getApplicationContext())
        assertTrue(Fresco.hasBeenInitialized())

        // A notification whose data names the activity "follow" opens that user's profile, with
        // itemId passed on as the "uid" extra.
        OneSignal.openNotification(JSONObject().put("data", JSONObject().put("activity", "follow").put("itemId", "u42")))
        // The profile is started from the Application context, so the shadow of app records it.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, opened.component!!.className)
        assertEquals("u42", opened.getStringExtra("uid"))
    }

    @Test
    fun startUpAppliesTheSavedLanguageAndDarkMode() {
        // The saved values are read back by the fresh AppController below.
        SessionManager(app).apply { setUserLanguage("fr"); setDarkTheme(AppCompatDelegate.MODE_NIGHT_YES) }
        // A new process: the Application gets its base context, then onCreate.
        val restarted = AppController()
        // attachBaseContext is protected, so it is called by reflection. It must run before
        // onCreate, as in a real process start.
        AppController::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, app.baseContext)
        restarted.onCreate()

        // The language reaches both the configuration locale and resource lookup, so the French
        // string is loaded.
        assertEquals("fr", restarted.resources.configuration.locales[0].language)
        assertEquals("Veuillez corriger les champs signalés", restarted.getString(R.string.msg_contains_error))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun everyRequestCarriesTheAuthorizationTokenAndUserHeaders() {
        // The probe's handler thread adds entries while the test thread reads them, so a
        // concurrent list is used.
        val seen = CopyOnWriteArrayList<Headers>()
        // The backend reads only "id"; this probe shows every header as it arrives.
        val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        probe.createContext("/") { ex ->
            seen.add(ex.requestHeaders)
            // Every request gets a success answer with no topics, so the screen's call completes.
            val body = """{"error":false,"topics":[]}""".toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        probe.start()
        // The app is pointed at the probe through the sociabatt.server system property.
        System.setProperty("sociabatt.server", "http://127.0.0.1:${probe.address.port}/")
        try {
            Robolectric.buildActivity(SplashTopicsActivity::class.java).setup()
            AppTestSupport.idleUntil(what = "a signed-out request") { seen.size == 1 }
            assertEquals("Basic " + Base64.getEncoder().encodeToString(":".toByteArray()), seen[0].getFirst("Authorization"))
            assertEquals("0", seen[0].getFirst("id"))

            SessionManager(app).apply {
                setUserEmail("Bob.Smith@mail.test"); setPassword("pw1234"); setUserUid("U7x"); setUserId(7)
            }
            Robolectric.buildActivity(SplashTopicsActivity::class.java).setup()
            AppTestSupport.idleUntil(what = "a signed-in request") { seen.size == 2 }
            val headers = seen[1]
            assertEquals("Basic " + Base64.getEncoder().encodeToString("bob.smith:pw1234".toByteArray()), headers.getFirst("Authorization"))
            assertEquals(AppConfig.APP_TOKEN, headers.getFirst("token"))
            assertEquals("U7x", headers.getFirst("userid"))
            assertEquals("7", headers.getFirst("id"))
        } finally {
            probe.stop(0)
            // startBackend runs again, so later tests reach the regular backend instead of the
            // stopped probe.
            AppTestSupport.startBackend()
        }
    }

    @Test
    fun firstLaunchShowsWelcomeOnceThenSignIn() {
        val welcomeIntent = splashRoute()
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        welcome.findViewById<Button>(R.id.btn_welcome_start).performClick()
        assertEquals(SocialLoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)

        // A second launch skips Welcome and goes straight to sign-in, so Welcome appears only
        // once.
        assertEquals(SocialLoginActivity::class.java.name, splashRoute().component!!.className)
    }

    @Test
    fun splashSendsASignedInUserToTopicsOnFirstStartAndAfterAnUpdateElseToTheFeed() {
        // The first-launch flag is cleared and the user is signed in, so routing depends only on
        // the version check.
        PrefManager().setFirstTimeLaunch(false)
        SessionManager(app).setLogin(true)
        assertEquals(SplashTopicsActivity::class.java.name, splashRoute().component!!.className)
        // The first launch for a version opens topics, and the next launch opens the feed.
        assertEquals(MainActivity::class.java.name, splashRoute().component!!.className)

        // Raising the package's versionCode looks like an app update, so topics open once more.
        // The field is deprecated, hence the suppression.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            @Suppress("DEPRECATION")
            versionCode += 1
        }
        assertEquals(SplashTopicsActivity::class.java.name, splashRoute().component!!.className)
        assertEquals(MainActivity::class.java.name, splashRoute().component!!.className)
    }
}

/**
 * PrefManager.instance is built once per JVM on the first test's Application; in one app process that is
 * the only Application. Points it at this test's Application, as the app would see it.
 */
internal fun PrefManager.useApplication(context: Context) {
    val prefs = context.getSharedPreferences("androidhive-welcome", 0)
    // The three private fields are replaced by reflection. The editor comes from the same
    // SharedPreferences, so writes and reads share one file.
    PrefManager::class.java.getDeclaredField("mContext").apply { isAccessible = true }.set(this, context)
    PrefManager::class.java.getDeclaredField("pref").apply { isAccessible = true }.set(this, prefs)
    PrefManager::class.java.getDeclaredField("editor").apply { isAccessible = true }.set(this, prefs.edit())
}
