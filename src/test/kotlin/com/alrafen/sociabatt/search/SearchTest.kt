/*
 * Exercises the search results screen under Robolectric against a test backend: results spread
 * over tabs, the filter sheet that restarts the search, the empty state, and the history of recent
 * queries. setUp gives each test a unique search word, a user whose name contains it, and two
 * battles titled with it that differ in topic and type, so each tab has a known count. Searches
 * start from the same ACTION_SEARCH intent the search box sends. The relaunch that follows a
 * filter change is delivered through open, which follows the manifest's launch mode. Counts are
 * read from each fragment's list adapter and awaited with idleUntil.
 */
package com.alrafen.sociabatt.search

import android.app.SearchManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.fragments.ImagesSearchFragment
import com.alrafen.sociabatt.fragments.LatestSearchFragment
import com.alrafen.sociabatt.fragments.PeopleSearchFragment
import com.alrafen.sociabatt.fragments.TopSearchFragment
import com.alrafen.sociabatt.preferences.SearchSettingsActivity
import com.alrafen.sociabatt.providerModel.MySuggestionProvider
import com.alrafen.sociabatt.view.SearchResultsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** The search screen reached from the search box, its tabs and filter, and the recent-query history. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var word: String

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        val n = counter++
        word = "zq${n}x"
        val owner = "searchowner$n"
        AppTestSupport.register(owner)
        // A user whose name contains the word; it is the one match expected in the people tab.
        AppTestSupport.register("${word}fan")
        // Signing in the owner yields its pk_user_id, which the battle posts need as uid.
        val ownerId = AppTestSupport.signIn(owner).getJSONObject("user").getString("pk_user_id")
        // One statement battle in Sports and one image battle in Music: both match the word, only
        // the Sports one survives the topic filter, and only the Music one counts in the images
        // tab.
        createBattle(ownerId, "Sports", "statement", "$word sport")
        createBattle(ownerId, "Music", "image", "$word music")
        AppTestSupport.register("searcher$n")
        // The searcher signs in last, after the owner.
        AppTestSupport.signIn("searcher$n")
    }

    private fun createBattle(ownerId: String, topic: String, type: String, title: String) {
        // 64 bytes with the values 0 to 63, Base64-encoded; the same string is sent for both
        // images.
        val image = Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })
        val fields = mutableMapOf("post_type" to "new_create_battle", "uid" to ownerId, "unique_id" to "", "battleTitle" to title,
            "topic" to topic, "permission" to "Public", "lifeTime" to "24", "userChoice" to "1", "battle_type" to type)
        if (type == "statement") fields += mapOf("firstStatement" to "yes", "secondStatement" to "no")
        else fields += mapOf("firstImageName" to "a.jpg", "firstImageBitmap" to image, "secondImageName" to "b.jpg", "secondImageBitmap" to image)
        // Fails setup at once if the backend reports an error.
        assertEquals(false, post("battles", fields).getBoolean("error"))
    }

    /** The Intent MainActivity's search box sends. */
    private fun searchIntent(query: String) = Intent(app, SearchResultsActivity::class.java)
        .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)

    /** Delivers [intent], which the search screen [top] started for itself, as Android does: to its onNewIntent under singleTop, else to a new screen. */
    private fun open(top: ActivityController<SearchResultsActivity>, intent: Intent): ActivityController<SearchResultsActivity> =
        if (app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) top.newIntent(intent)
        else Robolectric.buildActivity(SearchResultsActivity::class.java, intent).setup()

    private inline fun <reified F> rows(activity: SearchResultsActivity): Int {
        // Takes the first fragment of type F; this throws if no such fragment is attached or if
        // its view is not created yet, so callers on later tabs check both first.
        val fragment = activity.supportFragmentManager.fragments.first { it is F }
        return fragment.requireView().findViewById<RecyclerView>(R.id.search_view).adapter!!.itemCount
    }

    private fun recentQueries(): List<String> {
        // Reads every row of the suggestion provider's suggestions table; a null cursor counts as
        // no history.
        val cursor = app.contentResolver.query(Uri.parse("content://${MySuggestionProvider.AUTHORITY}/suggestions"),
            null, null, null, null) ?: return emptyList()
        // The sequence ends at the first failed moveToNext, and use closes the cursor afterwards.
        return cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("query")) else null }.toList() }
    }

    @Test
    fun searchShowsBattlesImagesAndPeopleInTheirTabsAndRemembersTheQuery() {
        val activity = Robolectric.buildActivity(SearchResultsActivity::class.java, searchIntent(word)).setup().get()
        assertEquals(word, activity.supportActionBar!!.title)
        // Both battles match, so the top tab and the latest tab each show two rows.
        idleUntil(what = "top and latest results") { rows<TopSearchFragment>(activity) == 2 && rows<LatestSearchFragment>(activity) == 2 }

        val pager = activity.findViewById<ViewPager>(R.id.battle_create_viewpager)
        pager.currentItem = 2
        // Moving the pager creates this fragment later, so the wait first checks that it exists
        // and has a view before counting.
        idleUntil(what = "people results") { activity.supportFragmentManager.fragments.any { it is PeopleSearchFragment && it.view != null && rows<PeopleSearchFragment>(activity) == 1 } }
        pager.currentItem = 3
        // Only the Music battle is an image battle, so the images tab holds one row.
        idleUntil(what = "image results") { activity.supportFragmentManager.fragments.any { it is ImagesSearchFragment && it.view != null && rows<ImagesSearchFragment>(activity) == 1 } }

        // The query reaches the history asynchronously, hence the wait.
        idleUntil(what = "recent query saved") { word in recentQueries() }
    }

    @Test
    fun theFilterSheetNarrowsTheResultsAndResetShowsAllAgain() {
        val screen = Robolectric.buildActivity(SearchResultsActivity::class.java, searchIntent(word)).setup()
        val activity = screen.get()
        idleUntil(what = "top results") { rows<TopSearchFragment>(activity) == 2 }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_filter))
        val sheet = ShadowDialog.getLatestDialog()
        val topics = sheet.findViewById<Spinner>(R.id.bs_list_topic)
        // Waits until the topic spinner has been filled with more than two entries.
        idleUntil(what = "topics in the filter") { (topics.adapter?.count ?: 0) > 2 }
        // Only "active" and "expired" are offered here.
        assertEquals(View.GONE, sheet.findViewById<RadioButton>(R.id.bs_win).visibility)
        // Selects the entry whose text is Sports; first throws if there is none.
        topics.setSelection((0 until topics.adapter.count).first { topics.adapter.getItem(it).toString() == "Sports" })
        sheet.findViewById<Button>(R.id.bs_button_apply).performClick()

        // Applying the filter does not filter in place: it starts a new search with the same query
        // and finishes this screen.
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(word, again.getStringExtra(SearchManager.QUERY))
        assertTrue(activity.isFinishing)
        val filteredScreen = open(screen, again)
        val filtered = filteredScreen.get()
        // Only the Sports battle remains under the topic filter.
        idleUntil(what = "filtered results") { rows<LatestSearchFragment>(filtered) == 1 }
        val list = filtered.supportFragmentManager.fragments.first { it is LatestSearchFragment }.requireView().findViewById<RecyclerView>(R.id.search_view)
        // Laid out by hand so that row 0 is bound; its texts are then searched for the Sports
        // battle's title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        assertTrue(textsOf(list.findViewHolderForAdapterPosition(0)!!.itemView).contains("$word sport"))

        filtered.onOptionsItemSelected(RoboMenuItem(R.id.action_filter))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.bs_button_reset).performClick()
        // Reset also finishes the screen and starts a fresh search, delivered the same way.
        assertTrue(filtered.isFinishing)
        val reset = open(filteredScreen, shadowOf(filtered).nextStartedActivity).get()
        idleUntil(what = "all results again") { rows<LatestSearchFragment>(reset) == 2 }

        // Nothing matches: the empty state shows.
        val none = Robolectric.buildActivity(SearchResultsActivity::class.java, searchIntent("nothing$word")).setup().get()
        idleUntil(what = "empty state") {
            none.supportFragmentManager.fragments.first { it is TopSearchFragment }.requireView()
                .findViewById<View>(R.id.linear_nolatest_battles).visibility == View.VISIBLE
        }
    }

    @Test
    fun searchSettingsClearTheRecentQueries() {
        // Running a search stores its query, which the settings screen then clears.
        Robolectric.buildActivity(SearchResultsActivity::class.java, searchIntent(word)).setup()
        idleUntil(what = "recent query saved") { word in recentQueries() }
        val settings = Robolectric.buildActivity(SearchSettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.txt_clear_search_history).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The toast is checked right after the confirmation, while the removal from history is
        // awaited separately.
        assertEquals(app.getString(R.string.msg_searches_cleared), ShadowToast.getTextOfLatestToast())
        idleUntil(what = "history cleared") { recentQueries().isEmpty() }
    }

    /**
     * Collects, depth first, the text of every TextView under view; other views without children
     * add nothing.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * Shared by every test in the class, so each test's word and user names differ from those
         * of earlier tests.
         */
        private var counter = 0
    }
}
