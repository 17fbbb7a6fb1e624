/*
 * Covers the topics screen shown at first start and three ways the app signs a user out. Those are
 * the settings preference, a feed answer for a deactivated account, and a feed answer for an
 * account whose deletion became final. Each test signs in a fresh account through
 * AppTestSupport.registerAndSignIn, builds the screen and waits with idleUntil for server answers.
 * It then checks the next screen, the session, the local SQLite user, Firebase Auth and OneSignal.
 * openTopics waits for the list and forces a layout so view holders exist. favourites reads the
 * saved favourites straight from the server, confirming that each tap reached it.
 */
package com.alrafen.sociabatt.start

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.preference.PreferenceFragment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.preferences.SettingsActivity
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.SplashTopicsActivity
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopicsAndLogoutTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)

    companion object { private var n = 0 }
    /**
     * Same counter scheme as the other start tests, with a t suffix: the first call fresh("topi")
     * gives "topi1t".
     */
    private fun fresh(name: String) = "$name${++n}t"

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        FirebaseAuth.resetForTesting()
    }

    private fun signedIn(): String {
        val name = fresh("topi")
        AppTestSupport.registerAndSignIn(name)
        return name
    }

    /**
     * Each call removes the intent it returns from the shadow's queue.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    // ------------------------------------------------------------------ topics at first start

    private fun openTopics(): Pair<SplashTopicsActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(SplashTopicsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Position 0 holds skip and the last position holds continue, so a count above 2 means
        // topics have arrived.
        idleUntil(what = "the topics") { list.adapter!!.itemCount > 2 }
        layOut(list)
        return screen to list
    }

    private fun layOut(list: RecyclerView) {
        // RecyclerView creates no holders until measured. A 720 by 6000 box fits every row, so
        // findViewHolderForAdapterPosition finds each card.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 6000)
    }

    private fun favourites(): List<String> {
        // Asks the server with read_topics for the session's uid and keeps the names whose
        // favorite is 1, in the server's order.
        val topics = AppTestSupport.post("topics", mapOf("post_type" to "read_topics", "uid" to session.userId.toString())).getJSONArray("topics")
        return (0 until topics.length()).map { topics.getJSONObject(it) }.filter { it.getInt("favorite") == 1 }.map { it.getString("name") }
    }

    @Test
    fun pickingTopicsSavesThemAsFavouritesAndContinueOpensTheFeed() {
        signedIn()
        val (screen, list) = openTopics()
        // Positions 1 through itemCount - 2 are the topic cards, so cards[0] sits at position 1.
        val cards = (1 until list.adapter!!.itemCount - 1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Sports", "Music", "Movies", "Technology", "Food", "Travel", "Politics", "Games"),
            cards.map { it.findViewById<TextView>(R.id.title).text.toString() })

        // One tap at a time, each answered before the next.
        cards[1].findViewById<View>(R.id.card_view).performClick()
        idleUntil(what = "the favourite") { favourites() == listOf("Music") }
        cards[7].findViewById<View>(R.id.card_view).performClick()
        idleUntil(what = "the favourites") { favourites() == listOf("Music", "Games") }
        cards[1].findViewById<View>(R.id.card_view).performClick()
        idleUntil(what = "the unset favourite") { favourites() == listOf("Games") }
        // A pick that cannot reach the server is undone on the card.
        AppTestSupport.withServerUnreachable {
            cards[2].findViewById<View>(R.id.card_view).performClick()
            idleUntil(what = "the failure") { ShadowToast.getTextOfLatestToast() == "Cannot connect to Internet...Please check your connection!" }
        }
        layOut(list)
        // After the failure the list is laid out again. The holder at position 3 (cards[2], the
        // failed pick) then shows a gray title.
        assertEquals(Color.GRAY, list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.title).currentTextColor)

        // The continue button on the last row opens the feed and finishes the screen.
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.btn_contine).performClick()
        assertEquals(MainActivity::class.java.name, next(screen).component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun skipAndBackAlsoOpenTheFeed() {
        signedIn()
        val (skipped, list) = openTopics()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.lbl_skip).performClick()
        assertEquals(MainActivity::class.java.name, next(skipped).component!!.className)
        // No card was tapped, so skipping saves no favourites.
        assertTrue(favourites().isEmpty())

        val (back, _) = openTopics()
        back.onBackPressed()
        assertEquals(MainActivity::class.java.name, next(back).component!!.className)
        assertTrue(back.isFinishing)
    }

    // ------------------------------------------------------------------ log out

    @Test
    fun logoutFromSettingsClearsSessionLocalUserFirebaseAndPush() {
        val name = signedIn()
        // A local SQLite user is added so the logout can be seen clearing it.
        SQLiteHandler(app).addUser(name, "$name@mail.test", session.userUid, "2024-01-01 10:00:00", session.userId, "$name Tester")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@mail.test", "secret12")
        // Dark theme is set to 2 to check that logout keeps it, as asserted below.
        session.setDarkTheme(2)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The preference fragment is attached asynchronously, so the test waits until it is
        // present.
        idleUntil { settings.fragmentManager.findFragmentById(android.R.id.content) != null }
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val logout = fragment.findPreference(settings.getString(R.string.key_logout))
        // The listener is called directly, as a tap on the logout preference would call it.
        logout.onPreferenceClickListener.onPreferenceClick(logout)

        val signIn = next(settings)
        assertEquals(SocialLoginActivity::class.java.name, signIn.component!!.className)
        // CLEAR_TASK is set, so the sign-in hub replaces the whole task.
        assertTrue(signIn.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(settings.isFinishing)
        assertFalse(session.isLoggedIn)
        assertEquals(0, session.userId)
        assertEquals(2, session.isDarkTheme)
        assertTrue(SQLiteHandler(app).getUserDetails().isEmpty())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(OneSignal.isPushDisabled)
    }

    @Test
    fun anEmptyFeedLogsOutADeactivatedAccountAndSignsOutOfFirebase() {
        val name = signedIn()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@mail.test", "secret12")
        // The account is deactivated with its password while the device session stays signed in.
        AppTestSupport.post("settings", mapOf("post_type" to "deactivate_account", "uid" to session.userId.toString(), "password" to "secret12"))
        // Only the battles I voted on: none, so the feed answers an empty page.
        app.getSharedPreferences("KEYSHARED_CHECKEDBOX_MAIN", 0).edit().putInt("KEY_CHECKEDBOX_MAIN", 1).commit()
        val feed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(what = "the feed answer") { feed.isFinishing }
        // The empty feed answer sends a deactivated account back to sign-in and signs it out of
        // Firebase.
        assertEquals(SocialLoginActivity::class.java.name, next(feed).component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun feedLogsOutAnAccountThatWasDeleted() {
        // Someone's public battle, so the feed has a page to answer with (an empty feed answers error:true).
        val author = AppTestSupport.register(fresh("auth"))
        // A public statement battle by another account gives the feed something to answer with.
        AppTestSupport.post("battles", mapOf("post_type" to "new_create_battle", "uid" to author.getJSONObject("user").getString("pk_user_id"),
            "unique_id" to author.getString("uid"), "battleTitle" to "Sea or mountains?", "topic" to "Travel", "permission" to "Public",
            "lifeTime" to "72", "firstStatement" to "Sea", "secondStatement" to "Mountains", "userChoice" to "1", "battle_type" to "statement"))
        val name = signedIn()
        AppTestSupport.post("settings", mapOf("post_type" to "delete_account", "uid" to session.userId.toString(), "password" to "secret12", "reason" to "1"))
        // Thirty days on, a pending deletion is final.
        val month = 31L * 24 * 3600 * 1000
        AppTestSupport.server.shiftClock(month)
        try {
            val feed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil(what = "the feed answer") { feed.isFinishing }
            assertEquals(SocialLoginActivity::class.java.name, next(feed).component!!.className)
            // The feed answer logs the device out: the session is signed out, the email is cleared
            // and push is disabled.
            assertFalse(session.isLoggedIn)
            assertEquals("", session.userEmail)
            assertTrue(OneSignal.isPushDisabled)
            // A login attempt after the deletion becomes final reports userStatus "4".
            assertTrue(AppTestSupport.post("login", mapOf("post_type" to "normal_login", "username" to name, "password" to "secret12",
                "user_agent" to "t", "app_lang" to "en", "device_lang" to "en", "device_type" to "t")).getString("userStatus") == "4")
        } finally {
            // Moves the clock back even if a wait or an assertion fails.
            AppTestSupport.server.shiftClock(-month)
        }
    }
}
