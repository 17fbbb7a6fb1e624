/*
 * Robolectric tests for the single-battle page, NewSingleBattleActivity, which is opened by battle
 * id or by a shared link once its battle has loaded. The data is made through BattleData over
 * HTTP, and the viewer is signed in before the page opens. Position 0 of the page's list is the
 * battle header, and comments follow from position 1, so tests cast holders by position and lay
 * the list out before reading rows. The tests go on from the page to profiles, topics, full-size
 * images, voter tabs, comment threads, reports, the share and brag flows and the theme switch. The
 * server clock is shifted to make ended battles, and the static night mode is restored at the end.
 */
package com.alrafen.sociabatt.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SingleBattlesAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.view.FullBattleImageActivity
import com.alrafen.sociabatt.view.NewRepliesActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.alrafen.sociabatt.view.VotesListActivity
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BattlePageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var owner: BattleData.Account
    private lateinit var viewer: BattleData.Account

    /**
     * Each test gets a fresh owner and viewer; making them does not sign either one in.
     */
    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        owner = BattleData.account("pageowner")
        viewer = BattleData.account("pageviewer")
    }

    private fun open(intent: Intent): NewSingleBattleActivity {
        val activity = Robolectric.buildActivity(NewSingleBattleActivity::class.java, intent).setup().get()
        // battle becomes non-null once the page has loaded, so every caller receives a page with
        // data.
        idleUntil(what = "battle page") { activity.battle != null }
        return activity
    }

    /**
     * The id travels as a string extra named battle_id.
     */
    private fun open(battleId: Int) = open(Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", battleId.toString()))

    private fun list(activity: NewSingleBattleActivity) = activity.findViewById<RecyclerView>(R.id.single_battle_view)
    /**
     * Laying the list out binds position 0, the battle header.
     */
    private fun header(activity: NewSingleBattleActivity) = BattleData.holderAt(list(activity), 0) as SingleBattlesAdapter.BattleViewHolder

    /** An ended battle: made and voted on with the server clock set back, so that the app's clock sees it ended too. */
    private fun endedBattle(title: String, sideOneVoters: Int, sideTwoVoters: Int): Int {
        // The shift is 3 h, or 10,800,000 ms; with lifeTime "1", the battle and its votes are
        // recorded three hours before the restored clock, which the test relies on for the battle
        // to count as ended.
        AppTestSupport.server.shiftClock(-3 * 3600_000L)
        val id = BattleData.battle(owner, title, lifeTime = "1")
        // Every vote comes from a new account, so the vote counts equal the arguments given.
        repeat(sideOneVoters) { BattleData.vote(BattleData.account("one"), id, 1) }
        repeat(sideTwoVoters) { BattleData.vote(BattleData.account("two"), id, 2) }
        AppTestSupport.server.shiftClock(3 * 3600_000L)
        return id
    }

    @Test
    fun battlePageShowsTheBattleAndPagesItsComments() {
        val id = BattleData.battle(owner, "Tea or coffee")
        BattleData.vote(viewer, id, 2)
        // Twelve comments are more than the first page shows, so a second page has to load.
        repeat(12) { BattleData.comment(owner, id, owner, "comment $it") }
        BattleData.signIn(viewer)
        val activity = open(id)
        val head = header(activity)
        assertEquals("Tea or coffee", head.battleTitle.text.toString())
        assertEquals("Tea or coffee two", head.battleSecondStatement!!.text.toString())
        // The only vote is the viewer's, on side two, so side two shows 100%.
        assertEquals("100%", head.battleStatementSecondPercentage!!.text.toString())
        assertEquals("1", head.battleVoteCount.text.toString())
        // Advancing the main looper by two seconds lets the countdown timer write its text at
        // least once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(head.battleTimer.text.toString(), head.battleTimer.text.toString().contains(" h: "))
        // The list should hold 13 items, the header and all 12 comments, with the newest, "comment
        // 11", directly after the header.
        idleUntil(what = "comments page 2") { activity.battleList.size == 13 }
        assertEquals("comment 11", (activity.battleList[1] as Reply).comment)

        // the shared link opens the same battle, and its later comments load too
        val uid = BattleData.read(viewer, id).getJSONObject("single_battle").getString("battleUid")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_URL + "battle/view?bid=" + uid))
        // The manifest must route an ACTION_VIEW of this URL to the battle page.
        assertEquals(NewSingleBattleActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val linked = open(link)
        assertEquals(id, linked.battle!!.battleId)
        // The list is laid out here as on the first page, before waiting for the link's second
        // page of comments.
        header(linked)
        idleUntil(what = "the link's comments page 2") { linked.battleList.size == 13 }
    }

    @Test
    fun aRemovedBattleOrASignedOutUserLeaveThePage() {
        val id = BattleData.battle(owner, "Gone soon")
        // The battle is deleted on the server before anyone opens it.
        AppTestSupport.post("battles", mapOf("post_type" to "remove_my_battle", "bid" to id.toString(), "battle_owner_id" to owner.id.toString(),
            "battleUid" to owner.id.toString(), "topicId" to "1", "user_unique_id" to owner.uid))
        BattleData.signIn(viewer)
        val gone = Robolectric.buildActivity(NewSingleBattleActivity::class.java,
            Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", id.toString())).setup().get()
        // For a removed battle the page finishes, opens MainActivity and shows the content-deleted
        // toast.
        idleUntil(what = "refusal") { gone.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(gone).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.msg_content_deleted), ShadowToast.getTextOfLatestToast())

        // Signed out, the page starts SocialLoginActivity and is already finishing right after
        // setup, without waiting for the network.
        com.alrafen.sociabatt.utilities.SessionManager(app).setLogin(false)
        val out = Robolectric.buildActivity(NewSingleBattleActivity::class.java,
            Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", BattleData.battle(owner, "Any").toString())).setup().get()
        assertEquals(SocialLoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)
        assertTrue(out.isFinishing)
    }

    @Test
    fun endedBattleShowsItsResultAndSharesTheScore() {
        // Two votes against one gives side one 2 of 3, about 66.7%, which the popup shows as 67%.
        val won = endedBattle("Won battle", 2, 1)
        BattleData.signIn(viewer)
        var activity = open(won)
        var head = header(activity)
        assertEquals("Won", head.battleResult1.text.toString())
        head.itemView.findViewById<View>(R.id.battles_result).performClick()
        // Tapping the result opens a popup window, not a dialog.
        val popup = shadowOf(app).latestPopupWindow
        assertEquals("This battle was won", popup.contentView.findViewById<TextView>(R.id.txt_popup_result_sentence).text.toString())
        assertTrue(popup.contentView.findViewById<TextView>(R.id.txt_battle_score).text.toString().contains("67%"))
        popup.contentView.findViewById<View>(R.id.battle_share_popup).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing starts a chooser whose wrapped intent carries the battle link as EXTRA_TEXT.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("battle/view?bid="))

        // From the popup: brag to the winners
        head.itemView.findViewById<View>(R.id.battles_result).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.brag_battle).performClick()
        val bragSheet = ShadowDialog.getLatestDialog()
        bragSheet.findViewById<View>(R.id.brag_winners_button).performClick()
        // Earlier pushes are cleared here so that the wait below looks only at what the brag
        // sends.
        OneSignal.resetForTesting()
        bragSheet.findViewById<View>(R.id.linearLayout1).performClick()
        idleUntil(what = "brag from the popup") { OneSignal.sentNotifications.any { it.toString().contains("brag") } }

        // the owner's lost and drawn battles
        BattleData.signIn(owner)
        // Zero votes against one gives a loss.
        activity = open(endedBattle("Lost battle", 0, 1))
        header(activity).itemView.findViewById<View>(R.id.battles_result).performClick()
        assertEquals("Your battle was lost", shadowOf(app).latestPopupWindow.contentView
            .findViewById<TextView>(R.id.txt_popup_result_sentence).text.toString())
        // One vote each gives a draw.
        activity = open(endedBattle("Draw battle", 1, 1))
        head = header(activity)
        assertEquals("Draw", head.battleResult1.text.toString())

        // a running battle has no result yet
        activity = open(BattleData.battle(owner, "Still running"))
        header(activity).itemView.findViewById<View>(R.id.battles_result).performClick()
        // A battle still running shows a MaterialDialog in place of the result popup.
        assertTrue(ShadowDialog.getLatestDialog() is MaterialDialog)
    }

    @Test
    fun fromTheBattlePageOpenProfileTopicImagesAndVoters() {
        // An image battle is made so that the page has images to open; the topic is Travel.
        val id = BattleData.battle(owner, "Sun or moon", image = true, topic = "Travel")
        BattleData.vote(viewer, id, 1)
        BattleData.vote(BattleData.account("second"), id, 2)
        BattleData.signIn(viewer)
        val activity = open(id)
        val head = header(activity)
        head.userFullName.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The profile is opened with the owner's numeric id as a string.
        assertEquals(owner.id.toString(), profile.getStringExtra("uid"))
        head.battleTopicImage.performClick()
        assertEquals(BattlesByTopicActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The second image first, then swipe to the other
        head.battleSecondImage!!.performClick()
        val full = shadowOf(activity).nextStartedActivity
        assertTrue(full.getStringExtra("battleFirstImageName")!!.endsWith("second.png"))
        val images = Robolectric.buildActivity(FullBattleImageActivity::class.java, full).setup().get()
        val pager = images.findViewById<ViewPager>(R.id.view_pager)
        // Both images are in the pager, and the swipe reaches the other one.
        assertEquals(2, pager.adapter!!.count)
        pager.currentItem = 1
        assertEquals(1, pager.currentItem)

        // The voters of each side in two tabs
        head.battleVoteCount.performClick()
        val votes = Robolectric.buildActivity(VotesListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val tabs = votes.findViewById<ViewPager>(R.id.vote_view_pager)
        assertEquals(2, tabs.adapter!!.count)
        idleUntil(what = "side one voters") { votersShown(votes.window.decorView).contains(viewer.name) }
        tabs.currentItem = 1
        // Voter accounts made by BattleData.account("second") have names that start with "second".
        idleUntil(what = "side two voters") { votersShown(votes.window.decorView).any { it.startsWith("second") } }
    }

    private fun votersShown(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is RecyclerView && v.id == R.id.follow_view) {
                v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
                v.layout(0, 0, 1080, 4000)
            }
            if (v is TextView) out.add(v.text.toString().substringAfter("@"))
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    @Test
    fun commentsWithMentionsRepliesAndLongPress() {
        val id = BattleData.battle(owner, "Left or right")
        val first = BattleData.comment(owner, id, owner, "first words")
        BattleData.signIn(viewer)
        OneSignal.resetForTesting()
        val activity = open(id)
        val input = activity.findViewById<EditText>(R.id.reply_input)

        // Comment with an @mention picked from the suggestions
        input.append("hello @" + owner.name)
        val mentions = activity.findViewById<ListView>(R.id.mentionedUserList)
        idleUntil(what = "mention list") { mentions.visibility == View.VISIBLE && mentions.adapter != null && mentions.adapter.count > 0 }
        // Picks the first suggestion, which must leave the mention in the input.
        mentions.performItemClick(mentions.adapter.getView(0, null, mentions), 0, 0)
        assertTrue(input.text.toString().contains("@" + owner.name))
        activity.findViewById<View>(R.id.reply_send).performClick()
        // Three items means the header, the new comment and the owner's first comment, with the
        // new one at index 1.
        idleUntil(what = "comment added") { activity.battleList.size == 3 }
        assertTrue((activity.battleList[1] as Reply).comment!!.startsWith("hello @"))
        // The mention sends a push tagged mention_tagging.
        assertTrue(OneSignal.sentNotifications.any { it.toString().contains("mention_tagging") })

        // Inline: reply to the owner's comment
        val ownerRow = BattleData.holderAt(list(activity), 2) as SingleBattlesAdapter.ItemViewHolder
        ownerRow.replyLink.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reply_layout).visibility)
        input.setText("inline reply")
        activity.findViewById<View>(R.id.reply_send).performClick()
        // The inline reply is stored under the owner's comment, in its replyList.
        idleUntil(what = "reply") { (activity.battleList[2] as Reply).replyList.any { it.comment == "inline reply" } }

        // Thread: NewRepliesActivity with the extras the "show more" link sends
        repeat(4) { BattleData.comment(owner, id, owner, "more $it", parentId = first) }
        // The page is opened again so that it reads the four new replies.
        val again = open(id)
        val row = BattleData.holderAt(list(again), again.battleList.indexOfFirst { it is Reply && it.id == first }) as SingleBattlesAdapter.ItemViewHolder
        row.showMoreRepliesLink.performClick()
        val threadIntent = shadowOf(again).nextStartedActivity
        // The "show more" link passes the parent comment's id as commentId.
        assertEquals(first, threadIntent.getIntExtra("commentId", 0))
        val threadScreen = Robolectric.buildActivity(NewRepliesActivity::class.java, threadIntent).setup()
        val thread = threadScreen.get()
        val threadList = thread.findViewById<RecyclerView>(R.id.comment_replies_view)
        // At least six rows: the replies written to first so far, including the inline reply.
        idleUntil(what = "thread") { (threadList.adapter?.itemCount ?: 0) >= 6 }
        thread.findViewById<EditText>(R.id.reply_input).setText("thread reply")
        thread.findViewById<View>(R.id.reply_send).performClick()
        idleUntil(what = "thread reply stored") { BattleData.read(viewer, id).toString().contains("thread reply") }
        // back on the thread, it is read again in place of the rows shown
        val shown = threadList.adapter!!.itemCount
        BattleData.comment(owner, id, owner, "while away", parentId = first)
        // Running the lifecycle back through restart and resume should make the thread read itself
        // again and show exactly one more row.
        threadScreen.pause().stop().restart().start().resume()
        idleUntil(what = "thread read again") { threadList.adapter!!.itemCount == shown + 1 }

        // Long-press my own comment: copy, then delete; someone else's: report only
        val page = open(id)
        val mineAt = page.battleList.indexOfFirst { it is Reply && it.comment!!.startsWith("hello @") }
        val mine = BattleData.holderAt(list(page), mineAt) as SingleBattlesAdapter.ItemViewHolder
        mine.commentLayout.performLongClick()
        // Long-pressing my own comment offers at least copy and delete.
        assertTrue((ShadowDialog.getLatestDialog() as MaterialDialog).items!!.size >= 2)
        // Item 0 copies the comment's text to the clipboard.
        pickItem(0)
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.toString().startsWith("hello @"))
        mine.commentLayout.performLongClick()
        // Item 1 deletes the comment, after confirmation.
        pickItem(1)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick()
        idleUntil(what = "deleted") { page.battleList.none { it is Reply && it.comment!!.startsWith("hello @") } }
        // The delete is checked on the server as well as on the page.
        assertTrue(!BattleData.read(viewer, id).toString().contains("hello @"))

        // someone else's: reported naming a person, then for the first reason, which carries no name
        val theirs = BattleData.holderAt(list(page), page.battleList.indexOfFirst { it is Reply && it.id == first }) as SingleBattlesAdapter.ItemViewHolder
        theirs.commentLayout.performLongClick()
        // On someone else's comment, item 1 is report; the second item 1 picks a reason that asks
        // for a name.
        pickItem(1)
        pickItem(1)
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply {
            inputEditText!!.setText("Somebody Famous")
            getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick()
        }
        idleUntil(what = "report answer") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }
        ShadowToast.reset()
        theirs.commentLayout.performLongClick()
        // This report picks reason 0, which asks for no name.
        pickItem(1)
        pickItem(0)
        idleUntil(what = "second report answer") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }
        val reports = AppTestSupport.post("reports", mapOf("post_type" to "read_reported_items", "uid" to viewer.id.toString(), "page" to "0",
            "app_lang" to "en", "device_lang" to "en")).getJSONArray("reports")
        // Reports are read back newest first, so the first pair is the second report with an empty
        // comment, then the first report with its name.
        assertEquals(listOf("comment", "", "comment", "Somebody Famous"),
            (0..1).flatMap { listOf(reports.getJSONObject(it).getString("report_type"), reports.getJSONObject(it).getString("report_comment")) })
    }

    @Test
    fun aCommentWithManyRepliesOpensItsWholeThread() {
        val id = BattleData.battle(owner, "Up or down")
        val parent = BattleData.comment(owner, id, owner, "parent words")
        repeat(12) { BattleData.comment(owner, id, owner, "reply $it", parentId = parent) }
        BattleData.signIn(viewer)
        val page = open(id)
        val row = BattleData.holderAt(list(page), 1) as SingleBattlesAdapter.ItemViewHolder
        // The link's visibility is kept here and asserted at the end alongside the other values.
        val link = row.showMoreRepliesLink.visibility
        row.showMoreRepliesLink.performClick()
        val thread = Robolectric.buildActivity(NewRepliesActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val threadList = thread.findViewById<RecyclerView>(R.id.comment_replies_view)
        // The first page of the thread shows 11 rows.
        idleUntil(what = "thread") { threadList.adapter?.itemCount == 11 }
        // Laying the list out down to position 10 reaches the end of the first page, after which
        // the second page should load.
        BattleData.holderAt(threadList, 10)
        idleUntil(what = "thread page 2") { threadList.adapter!!.itemCount > 11 }
        // the link was shown, the title is set, and the parent comment is listed once
        assertEquals(listOf<Any>(View.VISIBLE, app.getString(R.string.lbl_reply_to) + " Up or down", 13),
            listOf<Any>(link, thread.supportActionBar!!.title.toString(), threadList.adapter!!.itemCount))
    }

    /** Taps item [i] of the list in the latest MaterialDialog. */
    private fun pickItem(i: Int) {
        // Calls the dialog's item callback directly, with a throwaway View, in place of tapping an
        // item in the dialog's list.
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        d.onItemSelected(d, View(d.context), i, d.items!![i], false)
    }

    @Test
    fun settingsPopupEmbedsReportsAndSwitchesTheme() {
        val id = BattleData.battle(owner, "Day or night")
        BattleData.signIn(viewer)
        val activity = open(id)
        val head = header(activity)
        // Each pick opens the header's settings popup menu and then calls its click listener with
        // the chosen item.
        fun pick(item: Int) {
            head.setting.performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        pick(R.id.battle_embed)
        val embed = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button copies the embed code, an iframe pointing at the battle link.
        embed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper is idled so that any work posted by the click has run before the
        // clipboard is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.toString().contains("<iframe src=\"" + AppConfig.APP_URL + "battle/view?bid="))

        pick(R.id.battle_report)
        val reasons = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Picks the first report reason from the dialog's list.
        shadowOf(reasons.listView).performItemClick(0)
        // The wait ends once the stored reports include one of type battle, before the toast is
        // checked.
        idleUntil(what = "battle report") {
            AppTestSupport.post("reports", mapOf("post_type" to "read_reported_items", "uid" to viewer.id.toString(), "page" to "0",
                "app_lang" to "en", "device_lang" to "en")).toString().contains("battle")
        }
        idleUntil(what = "report answer") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }

        pick(R.id.switch_to_dark)
        // The dark item sets the app-wide default night mode to MODE_NIGHT_YES, and the light item
        // sets it to MODE_NIGHT_NO.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        pick(R.id.switch_to_light)
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        // the night mode is static: back to the default for the tests that follow
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
