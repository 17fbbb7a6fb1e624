/*
 * Exercises the user profile screen as seen by other users and by its owner, against the backend
 * started before each test with the OneSignal test state reset. Tests seed accounts and relations
 * with post calls, open profiles through open() or a deep link, act on buttons, the options sheet
 * and confirm dialogs, then read the relation back from the server and check the sent push
 * notifications. relation() returns following_status as the viewer sees it: the tests expect "1"
 * once following, "2" for a pending request on a private account, "0" after a block and "" for
 * none. One test writes straight into the server's store and removes its data in a finally block,
 * so later tests still see it unchanged.
 */
package com.alrafen.sociabatt.profile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.Account
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.server.BackendServer
import com.alrafen.sociabatt.server.Follow
import com.alrafen.sociabatt.server.Store
import com.alrafen.sociabatt.server.User
import com.alrafen.sociabatt.view.ChatActivity
import com.alrafen.sociabatt.view.FollowerRequestsActivity
import com.alrafen.sociabatt.view.SupporterActivity
import com.alrafen.sociabatt.view.UserProfileActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Names get the next counter value appended, so every account in one run of this class is
     * distinct, e.g. "pviewer1", "pbob2".
     */
    private fun account(prefix: String) = AppTestSupport.account(prefix + (++counter))

    /**
     * who follows whom; status "1" sets the follow and "0", as passed in the deep link test,
     * unsets it.
     */
    private fun follow(who: Account, whom: Account, status: String = "1") =
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to "${who.id}", "follower_id" to "${whom.id}", "status" to status))

    /**
     * Sets the protect_battles setting to "1", which these tests treat as a private account:
     * follows become requests and the lists are hidden from strangers.
     */
    private fun makePrivate(who: Account) =
        post("settings", mapOf("post_type" to "set_user_settings", "current_user_id" to "${who.id}",
            "setting_name" to "protect_battles", "setting_value" to "1"))

    /**
     * Opens whose profile as the signed-in user and hands it back only after userProfile is
     * loaded, so the callers' view checks see server data.
     */
    private fun open(of: Account): UserProfileActivity {
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java).putExtra("uid", "${of.id}")).setup().get()
        idleUntil(what = "profile loaded") { activity.userProfile != null }
        return activity
    }

    /**
     * Reads a TextView's text as a String, for compact equality checks.
     */
    private fun text(activity: UserProfileActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun latestMaterialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** Picks a row of the profile options sheet, as a tap on that row does. */
    private fun pickOption(activity: UserProfileActivity, row: Int) {
        // The options sheet is opened through the action_setting_profile menu item and appears as
        // the latest MaterialDialog.
        shadowOf(activity).clickMenuItem(R.id.action_setting_profile)
        val sheet = latestMaterialDialog()
        sheet.onItemSelected(sheet, View(activity), row, sheet.items!![row], false)
    }

    companion object { private var counter = 0 }

    /**
     * Same read as a profile fetch, kept to following_status; the value depends on who views whom.
     */
    private fun relation(viewer: Account, of: Account): String =
        post("userprofile", mapOf("post_type" to "read_profile", "uid" to "${of.id}", "currentUid" to "${viewer.id}"))
            .getJSONObject("user").getString("following_status")

    private fun button(activity: UserProfileActivity, id: Int) = activity.findViewById<Button>(id)

    /**
     * Presses the positive button of the latest MaterialDialog, the confirm step that unfollow,
     * block and unblock ask for.
     */
    private fun confirm() = latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()

    /**
     * Lays the list out in a 1080 by 1920 pixel box first, because a view holder exists only for
     * rows that are laid out; !! fails the test for a row outside it.
     */
    private fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
        // The OneSignal test state is cleared before each test, so sentNotifications.last() refers
        // to a push from the current test.
        OneSignal.resetForTesting()
    }

    @Test
    fun deepLinkShowsTheProfileCountsAndSuggestionsAndRefreshes() {
        val viewer = account("pviewer"); val bob = account("pbob"); val carol = account("pcarol")
        follow(carol, bob)
        AppTestSupport.signIn(viewer.name)
        // The profile is reached by an ACTION_VIEW intent carrying the web link with bob's uid,
        // not by the uid extra that open() uses.
        val link = Uri.parse(AppConfig.APP_URL + "user/view?uid=" + bob.uid)
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // The full name is the account name with its first letter uppercased plus " Tester";
        // waiting on it means bob's data has arrived.
        idleUntil(what = "profile") { text(activity, R.id.txt_full_name) == "${bob.name.replaceFirstChar { it.uppercase() }} Tester" }
        // carol follows bob and bob follows no one, so the counts are 1 and 0; the edit button is
        // hidden on someone else's profile.
        assertEquals("1", text(activity, R.id.txt_count_followers))
        assertEquals("0", text(activity, R.id.txt_count_following))
        assertEquals("Follow", activity.findViewById<Button>(R.id.btn_follow).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_edit).visibility)
        val suggestions = activity.findViewById<RecyclerView>(R.id.suggested_people_view)
        idleUntil(what = "suggestions") { (suggestions.adapter?.itemCount ?: 0) > 0 }

        // After the placeholder time, the content replaces the loading placeholder.
        ShadowLooper.idleMainLooper(AppConfig.SHIMMER_LOAD_TIME, TimeUnit.MILLISECONDS)
        // The content stays hidden behind the shimmer until AppConfig.SHIMMER_LOAD_TIME has passed
        // on the main looper, so the looper clock is moved on by that much first.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.linear_shimmer_view_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.swipe_refresh_profile).visibility)

        // Pull to refresh reads the profile again.
        follow(viewer, bob)
        // The refresh listener is a private field, so it is read by reflection and called
        // directly, just as a pull gesture would call it.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Moves the main looper on by two seconds so that work the refresh posts with a delay runs
        // before the followers count is checked.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        idleUntil(what = "refreshed profile") { text(activity, R.id.txt_count_followers) == "2" }
        assertEquals("Unfollow", activity.findViewById<Button>(R.id.btn_follow).text.toString())
    }

    @Test
    fun followsAndUnfollowsAPublicAccountRequestsAndCancelsOnAPrivateOne() {
        val viewer = account("fviewer"); val bob = account("fbob"); val dan = account("fdan")
        makePrivate(dan)
        AppTestSupport.signIn(viewer.name)
        val profile = open(bob)
        val follow = button(profile, R.id.btn_follow)
        assertEquals("Follow", follow.text.toString())
        follow.performClick()
        // Both the button label and the followers count must change, since the screen updates them
        // separately after the server replies.
        idleUntil(what = "followed") { follow.text.toString() == "Unfollow" && text(profile, R.id.txt_count_followers) == "1" }
        assertEquals("1", relation(viewer, bob))
        // A follow sends a push in the "followed" group to bob, addressed by his numeric id given
        // as an external user id.
        val pushed = OneSignal.sentNotifications.last()
        assertEquals("followed", pushed.getString("android_group"))
        assertEquals("${bob.id}", pushed.getJSONArray("include_external_user_ids").getString(0))

        // Unfollowing asks first.
        follow.performClick()
        // An unfollow only takes effect after the confirm dialog's positive button.
        confirm()
        idleUntil(what = "unfollowed") { follow.text.toString() == "Follow" && text(profile, R.id.txt_count_followers) == "0" }
        assertEquals("", relation(viewer, bob))

        // A private account turns the follow into a request, which a tap withdraws at once or on the next visit.
        val private = open(dan)
        button(private, R.id.btn_follow).performClick()
        // On a private account the button shows lbl_requested and the server relation is "2", a
        // pending request, not "1".
        idleUntil(what = "requested") { button(private, R.id.btn_follow).text.toString() == private.getString(R.string.lbl_requested) }
        assertEquals("2", relation(viewer, dan))
        assertEquals("requested", OneSignal.sentNotifications.last().getString("android_group"))
        button(private, R.id.btn_follow).performClick()
        // A second tap on the same screen withdraws the request straight away, with no confirm
        // dialog, and the relation goes back to "".
        idleUntil(what = "withdrawn at once") { button(private, R.id.btn_follow).text.toString() == "Follow" }
        assertEquals("", relation(viewer, dan))
        button(private, R.id.btn_follow).performClick()
        idleUntil(what = "requested again") { button(private, R.id.btn_follow).text.toString() == private.getString(R.string.lbl_requested) }
        // A new screen for dan must read the pending request from the server and show
        // lbl_requested, and its tap must withdraw it too.
        val again = open(dan)
        assertEquals(again.getString(R.string.lbl_requested), button(again, R.id.btn_follow).text.toString())
        button(again, R.id.btn_follow).performClick()
        idleUntil(what = "request withdrawn") { button(again, R.id.btn_follow).text.toString() == "Follow" }
        assertEquals("", relation(viewer, dan))
    }

    @Test
    fun noFollowPastTheFollowerLimit() {
        val viewer = account("lviewer"); val star = account("lstar")
        // The backend's store field is private, so it is read by reflection to add followers
        // directly instead of by thousands of posts.
        val store = BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(AppTestSupport.server) as Store
        // AppConfig.FRIEND_LIMIT fans get ids -1, -2 and so on down to -FRIEND_LIMIT, each with a
        // follow of star, so star has exactly the limit.
        val fans = (1..AppConfig.FRIEND_LIMIT).map { Follow(-it, star.id, false, 0) }
        val users = fans.map { User(it.follower, "fan${it.follower}", "fan${it.follower}", "", "", "Fan", "Fan", 0) }
        // Users and follows are added while holding the store's lock, and taken out again under it
        // in the finally block.
        synchronized(store) { users.forEach { store.users[it.id] = it }; store.follows.addAll(fans) }
        try {
            AppTestSupport.signIn(viewer.name)
            val profile = open(star)
            // The followers count is shown in its abbreviated form, "5.0 k", for this number of
            // followers.
            assertEquals("5.0 k", text(profile, R.id.txt_count_followers))
            button(profile, R.id.btn_follow).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Past the limit a plain AlertDialog shows msg_friend_limit and nothing is sent, so
            // the relation stays "".
            assertEquals(profile.getString(R.string.msg_friend_limit), shadowOf(dialog).message.toString())
            assertEquals("", relation(viewer, star))
        } finally {
            // The fans are removed even when an assertion fails, so tests that run later do not
            // see a star with this many followers.
            synchronized(store) { store.follows.removeAll(fans.toSet()); users.forEach { store.users.remove(it.id) } }
        }
    }

    @Test
    fun approvesAndDeclinesFollowRequestsFromProfilesAndFromTheRequestsList() {
        val dan = account("adan"); val erin = account("aerin"); val frank = account("afrank"); val gina = account("agina")
        makePrivate(dan)
        // dan is private, so each of the five follows becomes a request to dan.
        for (fan in listOf(erin, frank, gina, account("ahank"), account("aivy"))) follow(fan, dan)
        AppTestSupport.signIn(dan.name)

        val erinsProfile = open(erin)
        // The approve and decline row shows on erin's profile only because erin has a pending
        // request to the signed-in dan.
        assertEquals(View.VISIBLE, erinsProfile.findViewById<View>(R.id.linear_approve).visibility)
        button(erinsProfile, R.id.btn_approve).performClick()
        idleUntil(what = "approved") { erinsProfile.findViewById<View>(R.id.linear_approve).visibility == View.GONE }
        // Read as erin sees dan, approval turns the request into a follow, "1", and pushes an
        // "approved" notification to erin.
        assertEquals("1", relation(erin, dan))
        val pushed = OneSignal.sentNotifications.last()
        assertEquals("approved", pushed.getString("android_group"))
        assertEquals("${erin.id}", pushed.getJSONArray("include_external_user_ids").getString(0))

        val franksProfile = open(frank)
        button(franksProfile, R.id.btn_decline).performClick()
        idleUntil(what = "declined") { franksProfile.findViewById<View>(R.id.linear_approve).visibility == View.GONE }
        // A decline removes frank's request without a follow, so the relation is "".
        assertEquals("", relation(frank, dan))

        // The list of requests to me; after a decline the rows shift and each keeps its own state.
        val requests = Robolectric.buildActivity(FollowerRequestsActivity::class.java).setup().get()
        val list = requests.findViewById<RecyclerView>(R.id.follower_requests)
        // Of five requests, erin's was approved and frank's declined, which leaves gina, hank and
        // ivy, three rows.
        idleUntil(what = "requests") { (list.adapter?.itemCount ?: 0) == 3 }
        // A local function, so every call looks the row up again after rows shift and holders are
        // rebound.
        fun approve(position: Int) = row(list, position).itemView.findViewById<Button>(R.id.btn_approve)
        approve(1).performClick()
        // An approved row stays in the list with its button disabled and labelled lbl_approved.
        idleUntil(what = "approved in list") { !approve(1).isEnabled }
        assertEquals(requests.getString(R.string.lbl_approved), approve(1).text.toString())
        row(list, 0).itemView.findViewById<Button>(R.id.btn_decline).performClick()
        // Declining row 0 removes it, so the list drops from 3 rows to 2.
        idleUntil(what = "declined in list") { list.adapter!!.itemCount == 2 }
        // The approved row moved from position 1 to 0 and must keep its approved state, while the
        // row now at 1 stays enabled: [false, true].
        assertEquals(requests.getString(R.string.lbl_approved), approve(0).text.toString())
        assertEquals(listOf(false, true), listOf(approve(0).isEnabled, approve(1).isEnabled))
    }

    @Test
    fun blocksAndUnblocksFromTheProfileMenu() {
        val viewer = account("bviewer"); val bob = account("bbob")
        AppTestSupport.signIn(viewer.name)
        val profile = open(bob)
        // Row 1 of the options sheet is block; it needs confirm, and afterwards the unblock button
        // and block message show.
        pickOption(profile, 1)
        confirm()
        idleUntil(what = "blocked") { button(profile, R.id.btn_unblock).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.block_message).visibility)
        // A block leaves the relation at "0", distinct from "" for no relation; the screen also
        // sets its isBlocked flag.
        assertEquals("0", relation(viewer, bob))
        assertTrue(profile.isBlocked)

        button(profile, R.id.btn_unblock).performClick()
        confirm()
        // Once unblocked the follow button is back with "Follow", since a block does not keep the
        // earlier follow.
        idleUntil(what = "unblocked") { button(profile, R.id.btn_follow).visibility == View.VISIBLE }
        assertEquals("Follow", button(profile, R.id.btn_follow).text.toString())
        assertEquals(View.GONE, profile.findViewById<View>(R.id.block_message).visibility)
        assertEquals("", relation(viewer, bob))
    }

    @Test
    fun reportsAUserWithAComment() {
        val viewer = account("rviewer"); val bob = account("rbob")
        AppTestSupport.signIn(viewer.name)
        val profile = open(bob)
        // Row 0 of the options sheet leads to a list of reasons; picking reason 1 opens a dialog
        // with a text input for the comment.
        pickOption(profile, 0)
        val reasons = latestMaterialDialog()
        reasons.onItemSelected(reasons, View(profile), 1, reasons.items!![1], false)
        val comment = latestMaterialDialog()
        comment.inputEditText!!.setText("Pretends to be someone else")
        comment.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil(what = "reported") { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.msg_success_reported) }
        // The report is recorded as a notification of the reporting user, read here as the first
        // entry of page 0.
        val mine = post("notifications", mapOf("post_type" to "read_notifications", "currentUid" to "${viewer.id}", "page" to "0"))
        assertEquals("report", mine.getJSONArray("notifications").getJSONObject(0).getString("activityType"))
    }

    @Test
    fun turnsNotificationsAboutAFollowedUserOnAndOffAndCopiesTheProfileLink() {
        val viewer = account("nviewer"); val bob = account("nbob")
        follow(viewer, bob)
        AppTestSupport.signIn(viewer.name)
        val profile = open(bob)
        // isNotify starts at 0 even though viewer follows bob; row 3 of the sheet turns it on or
        // off.
        assertEquals(0, profile.isNotify)
        pickOption(profile, 3)
        // The label of row 3 is read while the sheet is open and names the action a tap takes,
        // based on the state before the tap: "Turn on" while isNotify is 0.
        assertEquals("Turn on notifications", latestMaterialDialog().items!![3].toString())
        idleUntil(what = "notifications on") { profile.isNotify == 1 }
        pickOption(profile, 3)
        assertEquals("Turn off notifications", latestMaterialDialog().items!![3].toString())
        idleUntil(what = "notifications off") { profile.isNotify == 0 }

        // The profile's web link goes to the clipboard, also after another profile was opened.
        open(account("nother"))
        pickOption(profile, 2)
        val clipboard = profile.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Row 2 of the options sheet puts the link, the same form the deep link uses, on the
        // clipboard as a Uri item.
        assertEquals(AppConfig.APP_URL + "user/view?uid=" + bob.uid, clipboard.primaryClip!!.getItemAt(0).uri.toString())
    }

    @Test
    fun aProfileOpenedFromItsLinkIsReportedNotifiedAndBlocked() {
        val viewer = account("kviewer"); val bob = account("kbob")
        follow(viewer, bob)
        AppTestSupport.signIn(viewer.name)
        val link = Uri.parse(AppConfig.APP_URL + "user/view?uid=" + bob.uid)
        // The same options must work when the profile came from a deep link, where the user is
        // known only by the uid in the link.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        idleUntil(what = "profile") { profile.userProfile != null }
        pickOption(profile, 3)
        idleUntil(what = "notifications on") { profile.isNotify == 1 }
        pickOption(profile, 0)
        latestMaterialDialog().let { it.onItemSelected(it, View(profile), 0, it.items!![0], false) }
        idleUntil(what = "reported") { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.msg_success_reported) }
        // The follow is unset on the server while this screen still holds the earlier state; the
        // block must then leave the relation at "0".
        follow(viewer, bob, "0")
        pickOption(profile, 1)
        confirm()
        idleUntil(what = "blocked") { button(profile, R.id.btn_unblock).visibility == View.VISIBLE }
        assertEquals("0", relation(viewer, bob))
    }

    @Test
    fun messageOpensTheChatWithThisUser() {
        val viewer = account("mviewer"); val bob = account("mbob")
        // bob gets a profile image, so the screen has an avatar URL to pass on to the chat.
        post("userprofile", mapOf("post_type" to "save_profile", "uid" to "${bob.id}", "profile_image" to "face.jpg"))
        AppTestSupport.signIn(viewer.name)
        val profile = open(bob)
        val message = button(profile, R.id.btn_message)
        assertEquals(View.VISIBLE, message.visibility)
        message.performClick()
        // The message button starts ChatActivity with bob's uid, numeric id, full name and avatar
        // URL, under the extra names the chat screen reads.
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(bob.uid, chat.getStringExtra("recieverUid"))
        assertEquals("${bob.id}", chat.getStringExtra("id_to"))
        assertEquals(bob.name.replaceFirstChar { it.uppercase() } + " Tester", chat.getStringExtra("recieverFullName"))
        assertEquals(profile.userProfile!!.avatarUrl, chat.getStringExtra("profileIcon"))
    }

    @Test
    fun ownProfileShowsResultsBadgesAndOpensItsLists() {
        val owner = account("wowner"); val fan = account("wfan")
        // The battle runs in the past (the server clock set back 4 hours), so it has ended now.
        AppTestSupport.server.shiftClock(-4 * 3600_000L)
        val battle = post("battles", mapOf("post_type" to "new_create_battle", "uid" to "${owner.id}", "unique_id" to owner.uid,
            "battleTitle" to "Win me", "topic" to "Sports", "permission" to "Public", "lifeTime" to "3", "firstStatement" to "Yes",
            "secondStatement" to "No", "userChoice" to "1", "battle_type" to "statement")).getString("battle_id")
        post("votes", mapOf("post_type" to "set_unset_vote", "uid" to "${fan.id}", "battle_id" to battle, "battle_user_id" to "${owner.id}",
            "battle_title" to "Win me", "vote_number" to "1", "mode_type" to "statement", "isVoted" to "0"))
        // Restores the server clock, so the battle now counts as finished and its result enters
        // the owner's statistics.
        AppTestSupport.server.shiftClock(4 * 3600_000L)
        AppTestSupport.signIn(owner.name)
        val profile = open(owner)
        // The only vote went to side "1", the owner's choice, so the owner has one battle, won:
        // 100% wins and 0% losses.
        assertEquals("100%", text(profile, R.id.txt_win_perc))
        assertEquals("0%", text(profile, R.id.txt_loss_perc))
        assertEquals("1", text(profile, R.id.txt_count_battles))
        assertEquals(View.VISIBLE, button(profile, R.id.btn_edit).visibility)
        // On their own profile the owner sees the edit button, and the follow and message row is
        // hidden.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.linear_follow).visibility)
        val badges = profile.findViewById<RecyclerView>(R.id.recyclerview_badges)
        // The finished battle gives one badge, and the cards count shows the same number.
        idleUntil(what = "badges") { (badges.adapter?.itemCount ?: 0) == 1 }
        assertEquals("1", text(profile, R.id.txt_cards_count))

        // Each list opens with this profile's id, though under a different extra name each time:
        // userId, user_id and uid.
        profile.findViewById<View>(R.id.top_supporters).performClick()
        val supporters = shadowOf(profile).nextStartedActivity
        assertEquals(SupporterActivity::class.java.name, supporters.component?.className)
        assertEquals("${owner.id}", supporters.getStringExtra("userId"))
        profile.findViewById<View>(R.id.layout_followers).performClick()
        assertEquals("${owner.id}", shadowOf(profile).nextStartedActivity.getStringExtra("user_id"))
        // Opening fan's profile in between checks that the achievements tap still uses the owner's
        // id, the user of this screen.
        open(fan)
        profile.findViewById<View>(R.id.wrapper_latest_Achievements).performClick()
        assertEquals("${owner.id}", shadowOf(profile).nextStartedActivity.getStringExtra("uid"))
    }

    @Test
    fun aPrivateProfileHidesItsListsFromStrangers() {
        val viewer = account("hviewer"); val shy = account("hshy")
        makePrivate(shy)
        AppTestSupport.signIn(viewer.name)
        // shy is private and viewer neither follows nor has asked, so shy's lists stay closed to
        // viewer.
        val profile = open(shy)
        profile.findViewById<View>(R.id.layout_followers).performClick()
        profile.findViewById<View>(R.id.layout_following).performClick()
        // Neither tap may start an activity, so no started intent is queued.
        assertEquals(null, shadowOf(profile).nextStartedActivity)
    }
}
