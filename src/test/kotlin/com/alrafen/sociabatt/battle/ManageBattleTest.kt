/*
 * Drives the owner's battle management screens against the test backend. The tests open
 * MyBattlesActivity or UnpublishedBattles and press actions on the options sheet of the first row:
 * unpublish, publish, delete, duplicate, reopen and edit. After each action they check the backend
 * by polling it directly. Battles are created with posts to the server, not through the create
 * screen, and an ended battle is made by moving the server clock back before it is created. setUp
 * starts the backend and turns on real spinner selection; tearDown turns that setting off again.
 */
package com.alrafen.sociabatt.battle

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.Account
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.view.MyBattlesActivity
import com.alrafen.sociabatt.view.NewBattleEditActivity
import com.alrafen.sociabatt.view.NewCreateBattleActivity
import com.alrafen.sociabatt.view.UnpublishedBattles
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ManageBattleTest {

    /**
     * The counter lives in the companion object, so account names stay unique across the test
     * instances JUnit creates.
     */
    companion object { private var counter = 0 }

    private fun account(prefix: String) = AppTestSupport.account(prefix + (++counter))

    /**
     * Creates a Public statement battle in the Sports topic with the answers Yes and No, and
     * returns the server's JSON reply. By default the battle lasts 24 hours.
     */
    private fun statementBattle(owner: Account, title: String, hours: String = "24"): JSONObject =
        post("battles", mapOf("post_type" to "new_create_battle", "uid" to "${owner.id}", "unique_id" to owner.uid, "battleTitle" to title,
            "topic" to "Sports", "permission" to "Public", "lifeTime" to hours, "firstStatement" to "Yes", "secondStatement" to "No",
            "userChoice" to "1", "battle_type" to "statement"))

    /**
     * Reads page 0 of the given list type with empty filters and returns the raw response text.
     */
    private fun read(postType: String, owner: Account): String {
        val body = mapOf("post_type" to postType, "uid" to "${owner.id}", "current_user_id" to "${owner.id}", "page" to "0",
            "topic" to "", "topic_pos" to "0", "country" to "", "country_pos" to "0", "time" to "null", "result_battles" to "null")
        return AppTestSupport.postText("battles", body)
    }

    private fun myBattles(owner: Account): Int = JSONArray(read("read_user_battles", owner)).length()

    /** A vote from a new account on the owner's first battle (ended battles refuse votes). */
    private fun voteOn(owner: Account): JSONObject {
        // Each vote comes from a new account, so an earlier vote never blocks it, and the reply's
        // "error" flag shows whether the battle still takes votes.
        val battle = JSONArray(read("read_user_battles", owner)).getJSONObject(0)
        return post("votes", mapOf("post_type" to "set_unset_vote", "uid" to "${account("mvoter").id}", "battle_id" to "${battle.getInt("battleId")}",
            "battle_user_id" to "${owner.id}", "battle_title" to "t", "vote_number" to "1", "mode_type" to "statement", "isVoted" to "0"))
    }

    private fun rows(list: RecyclerView): Int {
        // A tall 6000 pixel layout binds many rows, so view holders exist for the rows a test then
        // looks up by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // Returns 0 while the adapter is not set yet.
        return list.adapter?.itemCount ?: 0
    }

    /** Opens the options sheet of the first battle row of a list screen. */
    private fun sheetOfFirstRow(list: RecyclerView): BottomSheetDialog {
        rows(list)
        // The sheet is opened with the row's settings control, the same way a user would open it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.battles_setting).performClick()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun openMyBattles(owner: Account): Pair<MyBattlesActivity, RecyclerView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MyBattlesActivity::class.java)
            .putExtra("userId", "${owner.id}").putExtra("userFullName", "Owner")
        val activity = Robolectric.buildActivity(MyBattlesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.my_battles_view)
        // Waits for at least one row, so the caller's first-row lookups succeed.
        idleUntil(what = "my battles") { rows(list) > 0 }
        return activity to list
    }

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun unpublishesPublishesAndDeletesARunningBattle() {
        val owner = account("mowner")
        statementBattle(owner, "Keep or delete?")
        AppTestSupport.signIn(owner.name)
        val (_, list) = openMyBattles(owner)
        val sheet = sheetOfFirstRow(list)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.linearLayoutUnpublishBattle)!!.visibility)
        sheet.findViewById<View>(R.id.linearLayoutUnpublishBattle)!!.performClick()
        // Unpublishing finishes on the server in the background, so the test polls the unpublished
        // list until the title appears there.
        idleUntil(what = "unpublished") { read("read_unpublished_battles", owner).contains("Keep or delete?") }

        // My unpublished battles offer "publish".
        val unpublished = Robolectric.buildActivity(UnpublishedBattles::class.java).setup().get()
        val hidden = unpublished.findViewById<RecyclerView>(R.id.latest_battles_view)
        idleUntil(what = "unpublished list") { rows(hidden) > 0 }
        val publishSheet = sheetOfFirstRow(hidden)
        publishSheet.findViewById<View>(R.id.linearLayoutPublishBattle)!!.performClick()
        // Publishing is confirmed when the title leaves the unpublished list.
        idleUntil(what = "published") { !read("read_unpublished_battles", owner).contains("Keep or delete?") }

        // Delete asks first, then removes the battle from the server and the list.
        val (_, mine) = openMyBattles(owner)
        val deleteSheet = sheetOfFirstRow(mine)
        deleteSheet.findViewById<View>(R.id.linearLayoutDeleteBattle)!!.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The test waits for the server first, then for the list on screen to drop the row.
        idleUntil(what = "deleted") { myBattles(owner) == 0 }
        idleUntil(what = "row gone") { rows(mine) == 0 }
    }

    @Test
    fun reopensAndDuplicatesAnEndedBattle() {
        val owner = account("mended")
        // The battle ran in the past (the server clock set back 4 hours), so it has ended now.
        AppTestSupport.server.shiftClock(-Duration.ofHours(4).toMillis())
        // A 3 hour battle created 4 hours before the real time has already been over for an hour
        // once the clock is moved forward.
        statementBattle(owner, "Old question?", hours = "3")
        AppTestSupport.server.shiftClock(Duration.ofHours(4).toMillis())
        // The vote is refused, which confirms the battle has ended.
        assertEquals(true, voteOn(owner).getBoolean("error"))
        AppTestSupport.signIn(owner.name)
        val (activity, list) = openMyBattles(owner)

        // Duplicate opens a new draft filled from the ended battle, not from an earlier draft's spinners.
        for (key in listOf("TOPIC", "LIFETIME", "PERM")) Helper.savePrefSpinner("KEY_${key}_CREATE_BATTLE", 1, "KEYSHARED_${key}_CREATE_BATTLE")
        val duplicateSheet = sheetOfFirstRow(list)
        duplicateSheet.findViewById<View>(R.id.linearLayoutDuplicateBattle)!!.performClick()
        val draftIntent = shadowOf(activity).nextStartedActivity
        assertEquals(NewCreateBattleActivity::class.java.name, draftIntent.component?.className)
        val draft = Robolectric.buildActivity(NewCreateBattleActivity::class.java, draftIntent).setup().get()
        assertEquals("Old question?", draft.findViewById<EditText>(R.id.battle_title).text.toString())
        assertEquals("Yes", draft.findViewById<EditText>(R.id.first_statement).text.toString())
        assertEquals(View.VISIBLE, draft.findViewById<View>(R.id.statement_fields_layout).visibility)
        val topics = draft.findViewById<Spinner>(R.id.spTopics)
        idleUntil(what = "topics") { (topics.adapter?.count ?: 0) > 2 }
        // Runs the looper for 100 ms so the form has re-selected the copied values before the
        // spinners are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("Sports", topics.selectedItem.toString())
        // "3 Hours" is the ended battle's lifetime, not the saved position 1.
        assertEquals("3 Hours", draft.findViewById<Spinner>(R.id.spLifeTime).selectedItem.toString())
        assertEquals("Public", draft.findViewById<Spinner>(R.id.spPerm).selectedItem.toString())

        // The copy of an image battle checks its image address in the background: the draft opens
        // while the image host has not answered yet, and the image arrives after.
        val release = CountDownLatch(1)
        val answered = AtomicBoolean()
        // Port 0 lets the system choose a free port, which is then read back from host.address.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        host.createContext("/") { ex ->
            release.await(5, TimeUnit.SECONDS)
            answered.set(true)
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            // A HEAD request gets length -1, which means no body; a GET gets the PNG bytes.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else png.size.toLong())
            if (ex.requestMethod == "HEAD") ex.close() else ex.responseBody.use { it.write(png) }
        }
        host.start()
        try {
            val imageCopy = Robolectric.buildActivity(NewCreateBattleActivity::class.java, Intent(activity, NewCreateBattleActivity::class.java)
                .putExtra("battle_type", "image").putExtra("battle_first_image", "http://127.0.0.1:${host.address.port}/a.png")).setup().get()
            // The form is already built while the host has not answered, so building it did not
            // wait for the image.
            assertFalse(answered.get())
            release.countDown()
            idleUntil(what = "the copied image") { imageCopy.firstImageBitmap.isNotEmpty() }
        } finally {
            // The host is stopped even when an assertion fails, so its port is not left open.
            host.stop(0)
        }

        // Reopen extends the ended battle by the picked time.
        val ended = activity.battleList!![0].endDate
        val reopenSheet = sheetOfFirstRow(list)
        reopenSheet.findViewById<View>(R.id.linearLayoutReopenBattle)!!.performClick()
        val times = ShadowDialog.getLatestDialog() as MaterialDialog
        // Chooses the third lifetime option in the reopen dialog.
        times.onItemSelected(times, View(activity), 2, times.items!![2], false)
        // A reopen counts as done once the end date has changed and a new vote is accepted.
        idleUntil(what = "reopened") { activity.battleList!![0].endDate != ended && voteOn(owner).getBoolean("error") == false }
    }

    @Test
    fun editsTitleTopicPermissionAndStatementOfMyBattle() {
        val owner = account("medit")
        val battle = statementBattle(owner, "First title").getString("battle_id")
        // The sheet offers editing of a running battle only once its owner saved it.
        post("battles", mapOf("post_type" to "add_favorite_battle", "bid" to battle, "uid" to "${owner.id}"))
        AppTestSupport.signIn(owner.name)
        val (activity, list) = openMyBattles(owner)
        val sheet = sheetOfFirstRow(list)
        sheet.findViewById<View>(R.id.linearLayoutEditBattle)!!.performClick()
        val editIntent = shadowOf(activity).nextStartedActivity
        assertEquals(NewBattleEditActivity::class.java.name, editIntent.component?.className)
        val edit = Robolectric.buildActivity(NewBattleEditActivity::class.java, editIntent).setup().get()
        val title = edit.findViewById<EditText>(R.id.battle_title)
        val topics = edit.findViewById<Spinner>(R.id.spTopics)
        val perms = edit.findViewById<Spinner>(R.id.spPerm)
        // Waits for the title and for both spinners, so the selections made next apply to the
        // loaded lists.
        idleUntil(what = "battle loaded") { title.text.toString() == "First title" && (topics.adapter?.count ?: 0) > 2 && (perms.adapter?.count ?: 0) > 1 }
        title.setText("Better title")
        edit.findViewById<EditText>(R.id.first_statement).setText("Surely")
        // Position 3 is read back as text after the looper has run, and that text is what the
        // saved battle must contain.
        topics.setSelection(3)
        perms.setSelection(1)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val topic = topics.selectedItem.toString()
        shadowOf(edit).clickMenuItem(R.id.action_save_battle)
        // Saving closes the screen at once, while the update reaches the server in the background.
        assertTrue(edit.isFinishing)
        idleUntil(what = "saved") { read("read_user_battles", owner).contains("Better title") }
        val saved = JSONArray(read("read_user_battles", owner)).getJSONObject(0).toString()
        assertTrue(saved.contains(topic))
        // "Friends" is the permission at position 1 in this list.
        assertTrue(saved.contains("Friends"))
        assertTrue(saved.contains("Surely"))

        // An emptied title cannot be saved.
        val again = Robolectric.buildActivity(NewBattleEditActivity::class.java, editIntent).setup().get()
        val againTitle = again.findViewById<EditText>(R.id.battle_title)
        idleUntil(what = "battle loaded again") { againTitle.text.toString() == "Better title" }
        againTitle.setText("  ")
        // A title made only of spaces fails validation.
        assertEquals(false, again.checkValidation(false))

        // A save that cannot reach the server says so.
        againTitle.setText("Lost title")
        // Waits until both spinners have a selection, so the save reaches the network step and
        // does not stop at validation.
        idleUntil(what = "lists loaded again") {
            again.findViewById<Spinner>(R.id.spTopics).selectedItem != null && again.findViewById<Spinner>(R.id.spPerm).selectedItem != null
        }
        AppTestSupport.withServerUnreachable {
            shadowOf(again).clickMenuItem(R.id.action_save_battle)
            // This is the text the app shows when the server cannot be reached.
            idleUntil(what = "the failure") { ShadowToast.getTextOfLatestToast() == "Cannot connect to Internet...Please check your connection!" }
        }
    }
}
