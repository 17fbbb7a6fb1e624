/*
 * Robolectric tests of the options sheet on rows that MyBattlesActivity lists for one owner's
 * battles: save and unsave, copy link, share, brag and invite. myBattles opens the activity with
 * the owner's id and name, waits until the battle is listed and returns its statement row holder.
 * sheet() gives the latest bottom sheet. Each test checks the visible result, such as a snackbar,
 * toast, dialog, clipboard clip or chooser intent. It also checks the backend state, read through
 * AppTestSupport.post or postText or from the pushes OneSignal records. Any server clock shift is
 * undone within the same test.
 */
package com.alrafen.sociabatt.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.view.MyBattlesActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import org.robolectric.shadows.ShadowToast

/** The options sheet of feed rows: save, share, copy link, brag and invite. */
@RunWith(RobolectricTestRunner::class)
class BattleSheetsTest {
    /**
     * A getter, so the Robolectric application is fetched at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var owner: BattleData.Account

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        owner = BattleData.account("sheetowner")
    }

    /** The owner's battles as UserProfileActivity opens them, with the row of [battleId]. */
    private fun myBattles(viewer: BattleData.Account, battleId: Int): Pair<MyBattlesActivity, BattlesListAdapter.BattleStatementViewHolder> {
        // The activity is opened with the extras userId and userFullName taken from the owner.
        val activity = Robolectric.buildActivity(MyBattlesActivity::class.java, Intent(app, MyBattlesActivity::class.java)
            .putExtra("userId", owner.id.toString()).putExtra("userFullName", owner.name)).setup().get()
        idleUntil(what = "battles") { activity.battleList!!.any { it.battleId == battleId } }
        val list = activity.findViewById<RecyclerView>(R.id.my_battles_view)
        return Pair(activity, BattleData.holderAt(list, activity.battleList!!.indexOfFirst { it.battleId == battleId })
                as BattlesListAdapter.BattleStatementViewHolder)
    }

    /**
     * The cast fails the test if the latest dialog is not a bottom sheet.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    /**
     * Returns the raw response text of page 0 of the user's favourites. Tests search it for a
     * "battleId":<id> substring.
     */
    private fun favourites(user: BattleData.Account) = AppTestSupport.postText("battles",
        mapOf("post_type" to "read_my_favorite_battles", "uid" to user.id.toString(), "page" to "0"))

    @Test
    fun saveShareAndCopyFromARow() {
        val id = BattleData.battle(owner, "Save me")
        val viewer = BattleData.signIn(BattleData.account("saver"))
        val (activity, row) = myBattles(viewer, id)
        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutSaveBattle)!!.performClick()
        // Saving is awaited on the server side, then the row's favourite marker must be visible.
        idleUntil(what = "saved") { favourites(viewer).contains("\"battleId\":$id") }
        assertEquals(View.VISIBLE, row.favoriteBattle.visibility)
        row.setting.performClick()
        // Once the battle is saved, the sheet offers the unsave row instead.
        assertEquals(View.VISIBLE, sheet().findViewById<View>(R.id.linearLayoutUnSaveBattle)!!.visibility)
        sheet().findViewById<View>(R.id.linearLayoutUnSaveBattle)!!.performClick()
        // Unsaving counts only when the snackbar shows the removal message and the server's
        // favourites no longer hold the battle.
        idleUntil(what = "unsaved") { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString() ==
            app.getString(R.string.msg_fav_battle_removed) && !favourites(viewer).contains("\"battleId\":$id") }

        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutCopyLinkBattle)!!.performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link is APP_URL plus battle/view?bid= plus the battleUid read from the server, and
        // it is copied as a URI clip.
        val uid = BattleData.read(viewer, id).getJSONObject("single_battle").getString("battleUid")
        assertEquals(AppConfig.APP_URL + "battle/view?bid=" + uid, clip.primaryClip!!.getItemAt(0).uri.toString())

        row.ivShareBattle.performClick()
        // Sharing starts a chooser whose wrapped intent text ends with the same link.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith(AppConfig.APP_URL + "battle/view?bid=" + uid))
    }

    @Test
    fun bragAboutAWonBattleWithinTheLimit() {
        AppTestSupport.server.shiftClock(-3 * 3600_000L)
        val id = BattleData.battle(owner, "Brag battle", lifeTime = "1")
        // Two voters pick option 1 and one picks option 2, so option 1 wins 2 to 1.
        val winners = (1..2).map { BattleData.account("winner").also { w -> BattleData.vote(w, id, 1) } }
        BattleData.vote(BattleData.account("loser"), id, 2)
        AppTestSupport.server.shiftClock(3 * 3600_000L)
        BattleData.signIn(owner)
        OneSignal.resetForTesting()
        val (_, row) = myBattles(owner, id)

        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutBragBattle)!!.performClick()
        // The brag sheet appears asynchronously, so the wait is for its winners button.
        idleUntil(what = "brag sheet") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.brag_winners_button) != null }
        val brag = ShadowDialog.getLatestDialog()
        brag.findViewById<View>(R.id.brag_winners_button).performClick()
        brag.findViewById<View>(R.id.linearLayout1).performClick()
        idleUntil(what = "brag push") { OneSignal.sentNotifications.any { it.toString().contains("brag") } }
        val push = OneSignal.sentNotifications.first { it.toString().contains("brag") }.toString()
        // Each winner's id must appear in the push JSON, either quoted or next to a comma in a
        // list.
        assertTrue(winners.all { push.contains("\"${it.id}\"") || push.contains(",${it.id}") || push.contains("${it.id},") })
        // The status call is polled until its brag_count reports 1, the brag just made through the
        // sheet.
        idleUntil(what = "brag saved") { AppTestSupport.post("battles", mapOf("post_type" to "set_unset_brag_status", "user_id" to owner.id.toString(),
            "battle_id" to id.toString(), "is_save" to "false")).getString("brag_count") == "1" }

        // at once again: wait a few minutes
        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutBragBattle)!!.performClick()
        // A second brag right after the first is refused with a toast saying when bragging is
        // allowed again.
        idleUntil(what = "wait toast") { ShadowToast.getTextOfLatestToast()?.startsWith("You can brag again in") == true }

        // the limit: MAX_BRAG_COUNT brags made
        repeat(AppConfig.MAX_BRAG_COUNT - 1) {
            // With the one brag made through the sheet, these direct posts bring the total to
            // MAX_BRAG_COUNT.
            AppTestSupport.post("battles", mapOf("post_type" to "set_unset_brag_status", "user_id" to owner.id.toString(),
                "battle_id" to id.toString(), "is_save" to "true", "brag_count" to ""))
        }
        // Moving six minutes ahead passes the waiting time, so the refusal that follows is the
        // limit dialog, not the wait toast.
        AppTestSupport.server.shiftClock(6 * 60_000L)
        try {
            row.setting.performClick()
            sheet().findViewById<View>(R.id.linearLayoutBragBattle)!!.performClick()
            idleUntil(what = "limit dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text?.toString() == "Brag limit reached" }
        } finally {
            // Restores the clock even if the limit dialog never appears.
            AppTestSupport.server.shiftClock(-6 * 60_000L)
        }
    }

    @Test
    fun bragAboutARunningBattleSaysWhyNothingIsSent() {
        val id = BattleData.battle(owner, "Too early")
        BattleData.signIn(owner)
        val (_, row) = myBattles(owner, id)
        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutBragBattle)!!.performClick()
        // A running battle has no winner yet, so the toast appears at the tap and nothing is sent.
        assertEquals("You can brag only about a battle that has ended with a winner", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inviteFollowersToARunningBattle() {
        val id = BattleData.battle(owner, "Invite battle")
        val follower = BattleData.account("follower")
        // Two calls with the same name give two accounts with separate ids, as the id set check
        // below needs.
        val second = BattleData.account("follower")
        // Both accounts are set as following the owner, so the invite list should show two
        // entries.
        for (fan in listOf(follower, second)) AppTestSupport.post("userprofile", mapOf("post_type" to "set_unset_following",
            "uid" to fan.id.toString(), "follower_id" to owner.id.toString(), "status" to "1"))
        BattleData.signIn(owner)
        OneSignal.resetForTesting()
        val (_, row) = myBattles(owner, id)
        row.setting.performClick()
        sheet().findViewById<View>(R.id.linearLayoutInviteBattle)!!.let { assertEquals(View.VISIBLE, it.visibility); it.performClick() }
        val invite = ShadowDialog.getLatestDialog()
        val list = invite.findViewById<RecyclerView>(R.id.followers_invite_view)
        // The follower list in the invite dialog loads asynchronously and is awaited at two items.
        idleUntil(what = "followers") { (list.adapter?.itemCount ?: 0) == 2 }
        // Two quick taps: each follower gets their own invitation.
        BattleData.holderAt(list, 0).itemView.findViewById<View>(R.id.btn_invite_follower).performClick()
        BattleData.holderAt(list, 1).itemView.findViewById<View>(R.id.btn_invite_follower).performClick()
        // Both taps must each produce their own push, two in all.
        idleUntil(what = "invited") { OneSignal.sentNotifications.count { it.toString().contains("invite") } == 2 }
        assertTrue(OneSignal.sentNotifications.all { it.toString().contains("invited you to the battle Invite battle") })
        // The first recipient of each push differs, one per follower.
        assertEquals(setOf(follower.id.toString(), second.id.toString()),
            OneSignal.sentNotifications.map { it.getJSONArray("include_external_user_ids").getString(0) }.toSet())
        // the second invitation of the same follower is refused
        assertTrue(!AppTestSupport.post("battles", mapOf("store" to AppConfig.TAG_INVITATIONS, "campaign_id" to id.toString(), "mode" to "7",
            "id" to follower.id.toString(), "user_id" to owner.id.toString())).toString().contains("\"error\":false"))
    }
}
