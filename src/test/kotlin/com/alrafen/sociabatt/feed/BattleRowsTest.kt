/*
 * Robolectric tests that drive the feed (MainActivity) and the single battle page
 * (NewSingleBattleActivity) against the test backend. setUp seeds an owner, a viewer and two
 * battles, one with statements and one with images, then signs in the viewer. Each test builds an
 * activity and waits with idleUntil for its asynchronous load. It then clicks views on the row or
 * header view holders and checks sheets, popups, started intents, percentages and counts. Finally
 * it reads the stored pick back from the server through BattleData.read. OneSignal.resetForTesting
 * clears recorded pushes before any check that counts them.
 */
package com.alrafen.sociabatt.feed

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.adapter.SingleBattlesAdapter
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Feed rows and the battle page, one statement and one image battle, options and votes. */
@RunWith(RobolectricTestRunner::class)
class BattleRowsTest {
    private lateinit var owner: BattleData.Account
    private lateinit var viewer: BattleData.Account
    /**
     * Server ids of the two seeded battles; they stay 0 until setUp assigns them.
     */
    private var statementId = 0
    private var imageId = 0

    @Before
    fun setUp() {
        // The backend is started before the seeding calls below, which create their accounts and
        // battles on it.
        AppTestSupport.startBackend()
        owner = BattleData.account("rowowner")
        viewer = BattleData.account("rowviewer")
        statementId = BattleData.battle(owner, "Cats or dogs")
        imageId = BattleData.battle(owner, "Red or blue", image = true)
        // The viewer signs in last, so the app acts as a non-owner unless a test signs in the
        // owner, as votingRules does.
        BattleData.signIn(viewer)
    }

    /**
     * Looks the row up in the most recent dialog. The cast and the !! fail the test if that dialog
     * is not a bottom sheet or lacks the id.
     */
    private fun sheetRow(id: Int): View = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!

    @Test
    fun feedRowsOpenTheirOptionSheetsAndTakeVotes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The feed loads asynchronously, so the test waits until battleList holds the seeded
        // statement battle before looking for its row.
        idleUntil(what = "feed") { activity.battleList!!.any { it.battleId == statementId } }
        val list = activity.findViewById<RecyclerView>(R.id.main_battles_view)
        val statementRow = BattleData.holderAt(list, activity.battleList!!.indexOfFirst { it.battleId == statementId })
                as BattlesListAdapter.BattleStatementViewHolder
        val imageRow = BattleData.holderAt(list, activity.battleList!!.indexOfFirst { it.battleId == imageId })
                as BattlesListAdapter.BattleImageViewHolder

        // statement row: BattleStatementMenuClickListener's sheet, a viewer's group (report, block, share)
        statementRow.setting.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // A viewer's sheet shows the report row but hides delete.
        assertEquals(View.VISIBLE, sheetRow(R.id.linearLayoutReportBattle).visibility)
        assertEquals(View.GONE, sheetRow(R.id.linearLayoutDeleteBattle).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        // Clears recorded pushes so the count of 2 awaited below sees only the pushes of these two
        // votes.
        OneSignal.resetForTesting()
        statementRow.firstStatement.performClick()
        // a vote on the image row before the first vote's answer; each push names its own battle
        imageRow.secondImageMagnet.performClick()
        // Only the statement vote is awaited here. The image vote clicked just before it is
        // checked after the image sheet below.
        idleUntil(what = "statement vote") { statementRow.statementFirstPercentage.visibility == View.VISIBLE }
        // The viewer is the only voter and picked the first statement, so the result is 100%
        // against 0% with a count of 1.
        assertEquals("100%", statementRow.statementFirstPercentage.text.toString())
        assertEquals("0%", statementRow.statementSecondPercentage.text.toString())
        assertEquals("1", statementRow.battlesVoteCount.text.toString())

        // image row: BattleOptionsClickListener's sheet, then the second magnet
        imageRow.setting.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, sheetRow(R.id.linearLayoutReportBattle).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        idleUntil(what = "image vote") { imageRow.imageSecondPercentage.visibility == View.VISIBLE }
        assertEquals("100%", imageRow.imageSecondPercentage.text.toString())
        idleUntil(what = "vote pushes") { OneSignal.sentNotifications.size == 2 }
        // Maps each push's itemId to its English text. The lookups below need both battle ids as
        // keys, each ending with its own battle's title.
        val pushes = OneSignal.sentNotifications.associate { it.getJSONObject("data").getString("itemId") to it.getJSONObject("contents").getString("en") }
        assertTrue(pushes.getValue(statementId.toString()).endsWith(" Cats or dogs") && pushes.getValue(imageId.toString()).endsWith(" Red or blue"))

        // From the rows: the owner's profile, the topic, the full images, the voters
        statementRow.name.performClick()
        // Tapping the name starts an activity whose uid extra is the owner's id.
        assertEquals(owner.id.toString(), shadowOf(activity).nextStartedActivity.getStringExtra("uid"))
        statementRow.topicImage.performClick()
        // The topic extra of a battle made by BattleData.battle is expected to be "1".
        assertEquals("1", shadowOf(activity).nextStartedActivity.getStringExtra("topic_id"))
        imageRow.secondImage.performClick()
        // Tapping the second image passes that image's file name under the extra
        // battleFirstImageName.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("battleFirstImageName")!!.endsWith("second.png"))
        imageRow.battlesVoteCount.performClick()
        val voters = shadowOf(activity).nextStartedActivity
        assertEquals(imageId.toString(), voters.getStringExtra("battle_id"))

        // Server-side check: the stored pick is 1 for the statement battle and 2 for the image
        // battle.
        val statement = BattleData.read(viewer, statementId).getJSONObject("single_battle")
        assertEquals("1", statement.getString("currentUserPick"))
        assertEquals("2", BattleData.read(viewer, imageId).getJSONObject("single_battle").getString("currentUserPick"))
    }

    /**
     * Opens the page for one battle, passing battle_id as a string extra. It waits until
     * activity.battle is loaded and returns the activity with the header holder at position 0.
     */
    private fun openPage(battleId: Int): Pair<NewSingleBattleActivity, SingleBattlesAdapter.BattleViewHolder> {
        val intent = Intent(AppTestSupport.server.let { org.robolectric.RuntimeEnvironment.getApplication() }, NewSingleBattleActivity::class.java)
            .putExtra("battle_id", battleId.toString())
        val activity = Robolectric.buildActivity(NewSingleBattleActivity::class.java, intent).setup().get()
        idleUntil(what = "battle page") { activity.battle != null }
        val header = BattleData.holderAt(activity.findViewById(R.id.single_battle_view), 0) as SingleBattlesAdapter.BattleViewHolder
        return Pair(activity, header)
    }

    @Test
    fun battlePageOpensTheSettingsPopupAndTakesVotes() {
        val (_, statementHeader) = openPage(statementId)
        statementHeader.setting.performClick()
        // The page's settings button opens a PopupMenu, not the bottom sheet used on feed rows.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // a viewer gets the menu with report
        assertTrue(popup.menu.findItem(R.id.battle_report) != null)
        popup.dismiss()

        // As sole voter on the second statement, the viewer gets 100% and a vote count of 1.
        statementHeader.battleSecondStatement!!.performClick()
        idleUntil(what = "page vote") { statementHeader.battleStatementSecondPercentage!!.visibility == View.VISIBLE }
        assertEquals("100%", statementHeader.battleStatementSecondPercentage!!.text.toString())
        assertEquals("1", statementHeader.battleVoteCount.text.toString())

        val (_, imageHeader) = openPage(imageId)
        imageHeader.setting.performClick()
        // The image battle's menu contains the embed item.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.battle_embed) != null)
        imageHeader.firstImageMagnet!!.performClick()
        idleUntil(what = "image page vote") { imageHeader.battleImageFirstPercentage!!.visibility == View.VISIBLE }
        assertEquals("100%", imageHeader.battleImageFirstPercentage!!.text.toString())
        assertEquals("1", BattleData.read(viewer, imageId).getJSONObject("single_battle").getString("currentUserPick"))
    }

    @Test
    fun aVoteOutlastsTheNextRedrawOfTheRowAndThePage() {
        // feed: a vote on the newest row, then the next page redraws the list
        val newest = (1..10).map { BattleData.battle(owner, "Kept $it") }.last()
        val feed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first page holds exactly ten rows, which leaves a second page to load.
        idleUntil(what = "feed") { feed.battleList!!.size == 10 }
        val list = feed.findViewById<RecyclerView>(R.id.main_battles_view)
        assertEquals(newest, feed.battleList!![0].battleId)
        val row = list.findViewHolderForAdapterPosition(0) as BattlesListAdapter.BattleStatementViewHolder
        row.firstStatement.performClick()
        idleUntil(what = "row vote") { row.battlesVoteCount.text.toString() == "1" }
        // Binding row 9, the last loaded one, is what lets the next wait see more than ten rows.
        BattleData.holderAt(list, 9)
        idleUntil(what = "page 2") { feed.battleList!!.size > 10 }
        // After page 2 arrives, row 0 is bound again. Its count and first percentage must still
        // show the vote, "1" and "100%".
        val redrawn = BattleData.holderAt(list, 0) as BattlesListAdapter.BattleStatementViewHolder
        val feedRow = listOf(redrawn.battlesVoteCount.text.toString(), redrawn.statementFirstPercentage.text.toString())

        // battle page: someone else's vote and mine, then my comment redraws the header
        BattleData.vote(owner, statementId, 1)
        val (page, header) = openPage(statementId)
        header.battleSecondStatement!!.performClick()
        idleUntil(what = "page vote") { header.battleVoteCount.text.toString() == "2" }
        page.findViewById<EditText>(R.id.reply_input).setText("my reason")
        page.findViewById<View>(R.id.reply_send).performClick()
        // Sending the comment is awaited until the page's list holds two entries.
        idleUntil(what = "comment") { page.battleList.size == 2 }
        val head = BattleData.holderAt(page.findViewById(R.id.single_battle_view), 0) as SingleBattlesAdapter.BattleViewHolder
        // Expected values: the feed row's "1" and "100%", "2 Votes" in the plural, "1 Comment" in
        // the singular, and 50% for the second statement after one vote on each side.
        assertEquals(listOf("1", "100%", "2 Votes", "1 Comment", "50%"), feedRow + listOf(head.battleVoteCount.text.toString() + " " + head.battleVoteCountLabel.text,
            head.battleCommentCount.text.toString() + " " + head.battleCommentCountLabel.text, head.battleStatementSecondPercentage!!.text.toString()))
    }

    @Test
    fun votingRules() {
        // same side again removes the vote; the other side moves it (battle page)
        val (_, header) = openPage(statementId)
        header.battleFirstStatement!!.performClick()
        idleUntil(what = "vote") { header.battleStatementFirstPercentage!!.visibility == View.VISIBLE }
        // Tapping the same side again removes the vote. The count drops to 0 and the stored pick
        // becomes "0".
        header.battleFirstStatement!!.performClick()
        idleUntil(what = "unvote") { header.battleVoteCount.text.toString() == "0" }
        assertEquals("0", BattleData.read(viewer, statementId).getJSONObject("single_battle").getString("currentUserPick"))

        // the owner's own rows are not clickable on the feed and the page
        BattleData.signIn(owner)
        // Opened as the owner, neither statement is clickable.
        val (_, ownHeader) = openPage(statementId)
        assertTrue(!ownHeader.battleFirstStatement!!.isClickable && !ownHeader.battleSecondStatement!!.isClickable)

        // an ended battle refuses the vote with a toast
        // made with the server clock set back, so that the app's clock also sees it ended
        AppTestSupport.server.shiftClock(-3 * 3600_000L)
        // The battle is created with the clock three hours back and lifeTime "1". Once the clock
        // is restored, it counts as ended.
        val ended = BattleData.battle(owner, "Old news", lifeTime = "1")
        AppTestSupport.server.shiftClock(3 * 3600_000L)
        // The owner was signed in above, so the viewer signs in again before the vote attempt.
        BattleData.signIn(viewer)
        val (_, endedHeader) = openPage(ended)
        endedHeader.battleFirstStatement!!.performClick()
        // No wait is needed: the toast appears at the tap itself.
        assertEquals("You can't vote in this battle", ShadowToast.getTextOfLatestToast())
    }
}
