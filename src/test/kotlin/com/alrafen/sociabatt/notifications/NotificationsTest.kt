/*
 * Robolectric tests for notifications: the activity list and its grouping, the shortcuts to follow
 * requests and suggested people, the pushes the app sends, and how an opened push picks the screen
 * to start. Private helpers post accounts, battles, follows, comments and votes straight to the
 * backend; each new account is signed in as it is registered, so every test signs in again as the
 * account under test before it builds a screen. Rows are read after laidOut has created their view
 * holders. The OneSignal object here is reset and read through sentNotifications and
 * openNotification, so pushes are checked without a device.
 */
package com.alrafen.sociabatt.notifications

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.FollowerRequestsActivity
import com.alrafen.sociabatt.view.NewRepliesActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.alrafen.sociabatt.view.NotificationsActivity
import com.alrafen.sociabatt.view.SuggestedPeopleActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The activity list, a push opened from the tray, and the pushes the app sends. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set from the companion counter in setUp, so that account names and titles differ from one
     * test to the next.
     */
    private var n = 0

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        n = counter++
    }

    /** Registers [name] and returns its numeric id (as text). */
    private fun account(name: String): String = AppTestSupport.registerAndSignIn(name)

    /**
     * Creates a public statement battle and returns the battle_id from the backend's reply.
     */
    private fun createBattle(ownerId: String, title: String): String =
        post("battles", mapOf("post_type" to "new_create_battle", "uid" to ownerId, "unique_id" to "", "battleTitle" to title,
            "topic" to "Sports", "permission" to "Public", "lifeTime" to "24", "userChoice" to "1", "battle_type" to "statement",
            "firstStatement" to "yes", "secondStatement" to "no")).getString("battle_id")

    /**
     * Status 1 sets the follow: who starts following whom.
     */
    private fun follow(who: String, whom: String) =
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to who, "follower_id" to whom, "status" to "1"))

    /**
     * parentId "0" makes a comment on the battle itself, addressed to its owner.
     */
    private fun comment(who: String, battleId: String, ownerId: String, title: String, text: String) =
        post("battles", mapOf("post_type" to "create_battle_reply", "bid" to battleId, "uid" to who, "comment" to text,
            "battleUid" to ownerId, "battleTitle" to title, "parentId" to "0", "replyToUserId" to ownerId,
            "battleOwnerName" to "Owner Tester", "mentionUserId" to ""))

    /**
     * isVoted "0" means no vote exists yet, so the call adds a vote for option 2.
     */
    private fun vote(who: String, battleId: String, ownerId: String, title: String) =
        post("votes", mapOf("post_type" to "set_unset_vote", "uid" to who, "battle_id" to battleId, "battle_user_id" to ownerId,
            "battle_title" to title, "vote_number" to "2", "mode_type" to "statement", "isVoted" to "0"))

    /**
     * Measuring and laying out at 1080 by 6000 pixels creates the view holders; the list is
     * returned so calls can be chained.
     */
    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return list
    }

    /**
     * Section rows have a header and notification rows have a text view, so the header is read if
     * present and otherwise the text; a position that is not bound throws.
     */
    private fun rowText(list: RecyclerView, position: Int): String {
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        return (row.findViewById<TextView>(R.id.notification_header) ?: row.findViewById(R.id.notification_text)).text.toString()
    }

    @Test
    fun activityListIsGroupedByAgeAndATapOpensTheItem() {
        val me = account("notified$n")
        val voter = account("voter$n")
        val follower = account("follower$n")
        val title = "Tea or coffee $n"
        val battle = createBattle(me, title)
        // A follow three days ago, then a vote and a comment now.
        AppTestSupport.server.shiftClock(-3 * 24 * 3600_000L)
        follow(follower, me)
        AppTestSupport.server.shiftClock(3 * 24 * 3600_000L)
        vote(voter, battle, me, title)
        comment(voter, battle, me, title, "Coffee of course")
        // Creating the voter and the follower signed them in, so the owner is signed in again
        // last.
        AppTestSupport.signIn("notified$n")

        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.notification_view)
        // Five rows: the "new" header, the vote and the comment, the "this week" header, and the
        // follow.
        idleUntil(what = "notifications") { list.adapter!!.itemCount == 5 }
        // One second more of main looper time lets delayed UI work run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearLayout_notification).visibility)
        laidOut(list)
        assertEquals(app.getString(R.string.lbl_new), rowText(list, 0))
        val texts = (1..2).map { rowText(list, it) }
        // The vote and comment rows may come in either order, so any one of the two may hold the
        // comment.
        assertTrue(texts.toString(), texts.any { it.contains(app.getString(R.string.msg_commented_on_your_battle)) && it.contains(title) })
        assertEquals(app.getString(R.string.lbl_this_week), rowText(list, 3))
        // The follow row begins with the follower's display name, which is capitalised.
        assertTrue(rowText(list, 4).startsWith("Follower$n"))

        val commentRow = (1..2).first { rowText(list, it).contains(app.getString(R.string.msg_commented_on_your_battle)) }
        list.findViewHolderForAdapterPosition(commentRow)!!.itemView.performClick()
        // Tapping a row finishes the notifications screen and opens the battle the row refers to.
        assertTrue(activity.isFinishing)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(NewSingleBattleActivity::class.java.name, opened.component!!.className)
        assertEquals(battle, opened.getStringExtra("battle_id"))
    }

    @Test
    fun shortcutsOpenFollowRequestsWithTheirCountAndSuggestedPeople() {
        val me = account("private$n")
        val title = "Rain or snow $n"
        val battle = createBattle(me, title)
        vote(account("earlyvoter$n"), battle, me, title)
        vote(account("latevoter$n"), battle, me, title)
        // protect_battles set to 1 is the setting after which the follow below is expected as a
        // request.
        post("settings", mapOf("post_type" to "set_user_settings", "current_user_id" to me, "setting_name" to "protect_battles", "setting_value" to "1"))
        follow(account("asker$n"), me)
        AppTestSupport.signIn("private$n")

        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.txt_requests_count)
        idleUntil(what = "request count") { count.visibility == View.VISIBLE }
        // The single follow request is counted on the shortcut.
        assertEquals("1", count.text.toString())
        // The request is no row of its own; the two votes make one row naming the latest voter and counting the other.
        val list = laidOut(activity.findViewById(R.id.notification_view))
        // Two rows: one header and one vote row that groups both votes.
        assertEquals(2, list.adapter!!.itemCount)
        // Worked out: the latest voter's name, then the "and" label, the count 1 for the other
        // voter, the "others" label, the vote message and the quoted title.
        assertEquals("Latevoter$n Tester ${app.getString(R.string.lbl_and)} 1 ${app.getString(R.string.lbl_others)} " +
            "${app.getString(R.string.msg_vote_batle)} \"$title\"", rowText(list, 1))
        activity.findViewById<View>(R.id.linear_follower_request).performClick()
        assertEquals(FollowerRequestsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btn_suggested_people).performClick()
        assertEquals(SuggestedPeopleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun approvingAFollowRequestAndCommentingSendPushesToTheirReceivers() {
        // Clears what OneSignal has recorded, so that the size checks below count only this test's
        // pushes.
        OneSignal.resetForTesting()
        val me = account("approver$n")
        // The approver's account is made private first, so the follow that comes next is a request
        // to approve.
        post("settings", mapOf("post_type" to "set_user_settings", "current_user_id" to me, "setting_name" to "protect_battles", "setting_value" to "1"))
        val asker = account("requester$n")
        follow(asker, me)
        val title = "Sea or mountain $n"
        // The battle belongs to the requester, who is therefore the one to receive the comment
        // push.
        val battle = createBattle(asker, title)
        AppTestSupport.signIn("approver$n")

        // Approve on the follow requests screen: the requester gets an "approved" push pointing to me.
        val requests = Robolectric.buildActivity(FollowerRequestsActivity::class.java).setup().get()
        val list = requests.findViewById<RecyclerView>(R.id.follower_requests)
        // The one pending request must be shown before it can be approved.
        idleUntil(what = "follow requests") { (list.adapter?.itemCount ?: 0) == 1 }
        laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_approve).performClick()
        idleUntil(what = "approved push") { OneSignal.sentNotifications.isNotEmpty() }
        val approved = OneSignal.sentNotifications.last()
        // The push goes to the requester's external user id and points back at the approver.
        assertEquals(asker, approved.getJSONArray("include_external_user_ids").getString(0))
        assertEquals("approved", approved.getString("android_group"))
        assertEquals("follow", approved.getJSONObject("data").getString("activity"))
        assertEquals(me, approved.getJSONObject("data").getString("itemId"))

        // Comment on the requester's battle: its owner gets a "comment" push pointing to the battle.
        val page = Robolectric.buildActivity(NewSingleBattleActivity::class.java,
            Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", battle)).setup().get()
        idleUntil(what = "battle page") { (page.findViewById<RecyclerView>(R.id.single_battle_view).adapter?.itemCount ?: 0) > 0 }
        page.findViewById<EditText>(R.id.reply_input).setText("The sea")
        page.findViewById<View>(R.id.reply_send).performClick()
        // Two pushes in all: the approval and then the comment.
        idleUntil(what = "comment push") { OneSignal.sentNotifications.size == 2 }
        val commented = OneSignal.sentNotifications.last()
        assertEquals(asker, commented.getJSONArray("include_external_user_ids").getString(0))
        assertEquals("comment", commented.getString("android_group"))
        // The data object is compared as a string, so it must hold exactly these two keys, in this
        // order.
        assertEquals(JSONObject().put("activity", "comment").put("itemId", battle).toString(), commented.getJSONObject("data").toString())
    }

    @Test
    fun anOpenedPushOpensItsItem() {
        val shadowApp = shadowOf(app)
        // Clears the queue of started intents, so nextStartedActivity returns only what the pushes
        // start.
        shadowApp.clearNextStartedActivities()
        // A comment push opens the battle whose id is in itemId.
        OneSignal.openNotification(JSONObject().put("data", JSONObject().put("activity", "comment").put("itemId", "12")))
        val battle = shadowApp.nextStartedActivity
        assertEquals(NewSingleBattleActivity::class.java.name, battle.component!!.className)
        assertEquals("12", battle.getStringExtra("battle_id"))

        // A reply push carries the comment and the battle owner.
        OneSignal.openNotification(JSONObject().put("data", JSONObject().put("activity", "reply").put("itemId", "12")
            .put("activityId", "40").put("itemUid", "12").put("itemOwnerName", "Owner Tester").put("itemUidTemp", "3").put("itemName", "Tea")))
        val replies = shadowApp.nextStartedActivity
        assertEquals(NewRepliesActivity::class.java.name, replies.component!!.className)
        // activityId becomes the commentId extra and itemUidTemp becomes battleOwnerId, both as
        // Ints.
        assertEquals(40, replies.getIntExtra("commentId", 0))
        assertEquals(3, replies.getIntExtra("battleOwnerId", 0))

        // A single follow opens the follower's profile; a push without data opens nothing.
        OneSignal.openNotification(JSONObject().put("data", JSONObject().put("activity", "follow").put("itemId", "7")))
        val profile = shadowApp.nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("7", profile.getStringExtra("uid"))
        // With no data key, the push starts no activity, so the queue stays empty.
        OneSignal.openNotification(JSONObject().put("headings", JSONObject().put("en", "SociaBatt")))
        assertNull(shadowApp.nextStartedActivity)
    }

    /**
     * The counter is kept in the companion, so its value carries from one test to the next within
     * the class.
     */
    companion object {
        private var counter = 0
    }
}
