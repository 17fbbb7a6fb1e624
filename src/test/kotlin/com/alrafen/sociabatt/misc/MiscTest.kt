/*
 * Robolectric tests for two features of the battle page: link previews in comments and a tooltip
 * shown on first use. Before each test, setUp starts the backend, signs in a fresh owner and
 * creates a public statement battle, and openBattlePage opens that battle and waits for its list.
 * The link test starts a second BackendServer on port 80, creates the linked battle there with
 * plain form POSTs, and posts its URL as a comment. The tooltip test counts the windows shown
 * whose text holds the tooltip string.
 */
package com.alrafen.sociabatt.misc

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import io.github.ponnamkarthik.richlinkpreview.RichLinkViewTwitter
import com.alrafen.sociabatt.server.BackendServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Link previews in comments and first-use tooltips. */
@RunWith(RobolectricTestRunner::class)
class MiscTest {
    /**
     * Read on each access, so it gives the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the backend's JSON reply to the battle created in setUp; its battle_id opens the page.
     */
    private lateinit var created: JSONObject
    private lateinit var ownerId: String
    /**
     * n comes from the shared counter, so each test uses account names and titles of its own.
     */
    private var n = 0

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        n = counter++
        ownerId = AppTestSupport.registerAndSignIn("miscowner$n")
        // A public statement battle that lasts 24 hours, owned by the account just signed in.
        created = post("battles", mapOf("post_type" to "new_create_battle", "uid" to ownerId, "unique_id" to "", "battleTitle" to "Rain or sun $n",
            "topic" to "Sports", "permission" to "Public", "lifeTime" to "24", "userChoice" to "1", "battle_type" to "statement",
            "firstStatement" to "rain", "secondStatement" to "sun"))
    }

    /**
     * Opens the battle made in setUp and returns once its list has at least one row.
     */
    private fun openBattlePage(): Pair<NewSingleBattleActivity, RecyclerView> {
        val page = Robolectric.buildActivity(NewSingleBattleActivity::class.java,
            Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", created.getString("battle_id"))).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.single_battle_view)
        idleUntil(what = "battle page") { (list.adapter?.itemCount ?: 0) > 0 }
        return page to list
    }

    /**
     * Collects the text of every TextView in the tree, depth first, so that a check can search all
     * of a view's text.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A form POST to another backend at [base]. */
    private fun postTo(base: String, path: String, fields: Map<String, String>): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // doOutput is needed before the request body can be written.
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        // The whole response body is read and parsed as JSON; a reply that is not JSON throws
        // here.
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }

    @Test
    fun aCommentWithALinkShowsItsPreview() {
        // The app previews a comment only when its whole text matches Helper.URL_REGEX, which takes no
        // ":port", so the linked page comes from a second backend on 127.0.0.1's default port.
        val web = BackendServer(80).start()
        try {
            val base = web.baseUrl()
            postTo(base, "register", mapOf("username" to "linked", "email" to "linked@mail.test", "password" to "secret12",
                "firstname" to "Linked", "lastname" to "Owner", "lang" to "en"))
            val linked = postTo(base, "battles", mapOf("post_type" to "new_create_battle", "uid" to "1", "battleTitle" to "Tea or coffee",
                "topic" to "Sports", "permission" to "Public", "lifeTime" to "24", "userChoice" to "1", "battle_type" to "statement",
                "firstStatement" to "tea", "secondStatement" to "coffee"))
            // The link points at the port-80 backend and carries no port number, so it fits the
            // URL pattern.
            val link = "http://127.0.0.1/web/battle/view?bid=" + linked.getString("battle_uid")
            // The comment's whole text is the link, so the comment should get a preview.
            post("battles", mapOf("post_type" to "create_battle_reply", "bid" to created.getString("battle_id"), "uid" to ownerId,
                "comment" to link, "battleUid" to ownerId, "battleTitle" to "Rain or sun $n", "parentId" to "0",
                "replyToUserId" to ownerId, "battleOwnerName" to "Miscowner$n Tester", "mentionUserId" to ""))
            val (page, list) = openBattlePage()
            // Two rows: the battle itself and the one comment.
            idleUntil(what = "comment row") { list.adapter!!.itemCount == 2 }
            // Measuring and laying out at 1080 by 6000 pixels creates the view holders, so that
            // findViewHolderForAdapterPosition can return them.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 6000)
            val preview = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RichLinkViewTwitter>(R.id.richLinkView)
            // The wait ends once the preview has been fetched and shows the linked battle's title.
            idleUntil(what = "link preview") { "Tea or coffee" in texts(preview) }

            // a plain comment posted above it takes over that row: no card, no empty box
            page.findViewById<android.widget.EditText>(R.id.reply_input).setText("no link here")
            page.findViewById<View>(R.id.reply_send).performClick()
            idleUntil(what = "plain comment") { list.adapter!!.itemCount == 3 }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 6000)
            // The new plain comment is at position 1 and the link comment has moved to position 2,
            // so only position 2 should show a preview card.
            val cards = (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.richLinkView).visibility }
            assertEquals(listOf(View.GONE, View.VISIBLE), cards)
        } finally {
            web?.stop()
        }
    }

    /**
     * Counts the views that the window manager holds whose text contains the timer tooltip's
     * string.
     */
    private fun tooltips(): Int {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(android.view.WindowManager::class.java)).views
        return windows.count { app.getString(R.string.tooltip_time_finish) in texts(it) }
    }

    @Test
    fun theBattleTimerTooltipShowsOnlyTheFirstTime() {
        openBattlePage()
        // The tooltip shows once when the battle page is opened for the first time.
        idleUntil(what = "tooltip") { tooltips() == 1 }
        openBattlePage()
        // The condition is already true, so this is a single pass of waiting after the second
        // open, before the count is checked.
        idleUntil { true }
        // The second open adds no second tooltip.
        assertEquals(1, tooltips())
    }

    /**
     * The counter is kept in the companion, so its value carries from one test to the next within
     * the class.
     */
    companion object {
        private var counter = 0
    }
}
