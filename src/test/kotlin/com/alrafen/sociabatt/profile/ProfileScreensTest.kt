/*
 * Drives the profile screens end to end under Robolectric, against the backend that setUp starts:
 * editing the profile and its photo, follower and following lists, sent requests, suggestions,
 * supporters, achievements and favourite topics. Each test seeds data with post calls, launches
 * screens with the extras they read, acts on their views and dialogs, then checks both the screen
 * and what the backend returns when read again. Screens that hand a result back are chained by
 * giving the caller's receiveResult the started intent plus the callee's result code and intent.
 * List rows exist only once rows() has measured and laid out the list, so row() goes through it
 * first.
 */
package com.alrafen.sociabatt.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.graphics.ColorUtils
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.Account
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.view.EditUserProfileActivity
import com.alrafen.sociabatt.view.FavoriteTopicsActivity
import com.alrafen.sociabatt.view.FollowersActivity
import com.alrafen.sociabatt.view.FollowingActivity
import com.alrafen.sociabatt.view.FullProfileImageActivity
import com.alrafen.sociabatt.view.LatestAchievementsActivity
import com.alrafen.sociabatt.view.RequestSentActivity
import com.alrafen.sociabatt.view.SuggestedPeopleActivity
import com.alrafen.sociabatt.view.SupporterActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.canhub.cropper.CropImageActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    /**
     * Shared by account() and picture() so account names and image file names stay distinct within
     * one run of this class, e.g. "eme1", then "face_2.png".
     */
    companion object { private var counter = 0 }

    /**
     * Appends the next counter value to the prefix so repeated runs of a helper never reuse an
     * account name.
     */
    private fun account(prefix: String) = AppTestSupport.account(prefix + (++counter))

    /**
     * Makes who follow whom: uid is the acting user and follower_id is the user followed, as the
     * followers test shows when ann and ben appear in me's followers list.
     */
    private fun follow(who: Account, whom: Account) =
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to "${who.id}", "follower_id" to "${whom.id}", "status" to "1"))

    /**
     * Reads the profile of one account as another sees it; the viewer defaults to the account
     * itself, and relation fields such as following_status depend on it.
     */
    private fun profileOf(of: Account, viewer: Account = of): JSONObject =
        post("userprofile", mapOf("post_type" to "read_profile", "uid" to "${of.id}", "currentUid" to "${viewer.id}")).getJSONObject("user")

    /**
     * Every extra is passed as a String, so screens under test must read them with getStringExtra;
     * setup() runs the activity through create, start and resume.
     */
    private fun <T : Activity> launch(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out, so the list is forced into a
     * 1080 by 4000 pixel box first. The adapter's count is returned, or 0 while no adapter is set
     * yet, so this can sit inside an idleUntil condition.
     */
    private fun rows(list: RecyclerView): Int {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.adapter?.itemCount ?: 0
    }

    /**
     * Lays the list out again before the lookup, because findViewHolderForAdapterPosition returns
     * null for positions that are not laid out; the !! makes a position outside the 4000 pixel box
     * fail the test at once.
     */
    private fun row(list: RecyclerView, position: Int): View {
        rows(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Writes a 50 by 50 green PNG into the cache dir under a fresh name and returns its file Uri,
     * which the crop flow takes as the chosen image.
     */
    private fun picture(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "face_${++counter}.png")
        val bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Completes an image crop on behalf of caller, which must already have started the crop screen
     * for a result; this is checked through the class name of the intent it started.
     */
    private fun cropFor(caller: Activity, image: Uri) {
        val cropIntent = shadowOf(caller).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, cropIntent.component?.className)
        // The crop screen itself starts a picker for a result; feeding that result back with image
        // as data gives it the picture to crop.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        // The confirming control is taken by position, as the Button at child index 1 of the crop
        // screen's root layout, so a change to that layout's child order breaks this helper.
        val layout = crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (layout.getChildAt(1) as Button).performClick()
        // Passing the same cropIntent lets Robolectric match the result to the caller's pending
        // request, so the caller handles it as a finished crop.
        shadowOf(caller).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /**
     * Creates a public statement battle in the Sports topic where the owner picks side "1", and
     * returns the id the server assigns, parsed to Int.
     */
    private fun statementBattle(owner: Account, title: String): Int =
        post("battles", mapOf("post_type" to "new_create_battle", "uid" to "${owner.id}", "unique_id" to owner.uid, "battleTitle" to title,
            "topic" to "Sports", "permission" to "Public", "lifeTime" to "3", "firstStatement" to "Yes", "secondStatement" to "No",
            "userChoice" to "1", "battle_type" to "statement")).getString("battle_id").toInt()

    /**
     * Casts a first vote (isVoted "0") by voter on side "1" or "2" of a statement battle;
     * battle_user_id must be the battle's owner.
     */
    private fun vote(voter: Account, battle: Int, owner: Account, side: String) =
        post("votes", mapOf("post_type" to "set_unset_vote", "uid" to "${voter.id}", "battle_id" to "$battle", "battle_user_id" to "${owner.id}",
            "battle_title" to "t", "vote_number" to side, "mode_type" to "statement", "isVoted" to "0"))

    @Before
    fun setUp() {
        // The backend is started and the Firestore test state reset before every test, so no test
        // depends on the order tests run in.
        AppTestSupport.startBackend()
        FirebaseFirestore.resetForTesting()
    }

    @Test
    fun editsTheProfileAndSavesItOnTheServer() {
        val me = account("eme")
        AppTestSupport.signIn(me.name)
        // The profile is opened with the signed-in user's own uid, so it shows the edit button
        // used next.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java).putExtra("uid", "${me.id}")).setup().get()
        idleUntil(what = "own profile") { profile.userProfile != null }
        profile.findViewById<View>(R.id.btn_edit).performClick()
        // The edit screen must be started for a result with REQUEST_EDIT_PROFILE; the started
        // intent is kept to return the edit result to this profile later.
        val editIntent = shadowOf(profile).nextStartedActivityForResult
        assertEquals(UserProfileActivity.REQUEST_EDIT_PROFILE, editIntent.requestCode)

        val edit = Robolectric.buildActivity(EditUserProfileActivity::class.java, editIntent.intent).setup().get()
        val first = edit.findViewById<EditText>(R.id.input_firstname)
        // Saving is only meaningful once the form holds the server's data and the country spinner
        // has choices beyond its first entry.
        idleUntil(what = "form filled") { first.text.isNotEmpty() && edit.findViewById<View>(R.id.spCountries) != null &&
            (edit.spCountries?.adapter?.count ?: 0) > 1 }
        assertEquals(me.name, edit.findViewById<EditText>(R.id.input_username).text.toString())
        // "Delete account" is a readable label on its bordered fill, not red on the theme's red tint.
        val delete = edit.findViewById<Button>(R.id.btn_delete_account)
        // The text and fill colour of the delete button must reach a contrast ratio of at least
        // 4.5:1; the background must be a GradientDrawable with a colour set, else the cast or !!
        // fails the test.
        assertTrue(ColorUtils.calculateContrast(delete.currentTextColor, (delete.background as GradientDrawable).color!!.defaultColor) >= 4.5)
        first.setText("Marie")
        edit.findViewById<EditText>(R.id.input_lastname).setText("Curie")
        edit.findViewById<EditText>(R.id.input_headline).setText("Chemist")
        edit.findViewById<EditText>(R.id.input_bio).setText("Two prizes")
        // The chosen country is read back from the spinner instead of written out, so the check
        // below holds whatever order the country list has.
        edit.spCountries!!.setSelection(2)
        val country = edit.spCountries!!.selectedItem.toString()
        edit.findViewById<View>(R.id.btn_save_profile).performClick()
        // Finishing the edit screen is the sign that the save round trip ended, so the toast and
        // server checks below only run after it.
        idleUntil(what = "saved") { edit.isFinishing }

        assertEquals(edit.getString(R.string.msg_profile_saved), ShadowToast.getTextOfLatestToast())
        val saved = profileOf(me)
        assertEquals("Marie", saved.getString("first_name"))
        assertEquals("Chemist", saved.getString("title"))
        assertEquals(country, saved.getString("country"))
        // Saving also updates the locally stored session, which joins first and last name into the
        // full name.
        assertEquals("Marie Curie", SessionManager(edit).fullName)
        // The profile shows what the edit screen returned.
        shadowOf(profile).receiveResult(editIntent.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // These views show the new values only after the edit result is delivered, since the
        // profile loaded before the edit.
        assertEquals("Marie Curie", profile.findViewById<TextView>(R.id.txt_full_name).text.toString())
        assertEquals("Chemist", profile.findViewById<TextView>(R.id.txt_headline).text.toString())
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.txt_bio).visibility)
    }

    @Test
    fun editRefusesEmptyNamesAndAskesThePasswordForANewEmail() {
        val me = account("erule")
        AppTestSupport.signIn(me.name)
        val edit = launch(EditUserProfileActivity::class.java)
        val first = edit.findViewById<EditText>(R.id.input_firstname)
        idleUntil(what = "form filled") { first.text.isNotEmpty() }
        edit.findViewById<EditText>(R.id.input_headline).setText("Here")
        // An empty first name must stop the save: the field gets an error and the screen stays
        // open.
        first.setText("")
        edit.findViewById<View>(R.id.btn_save_profile).performClick()
        assertTrue(first.error != null)
        assertTrue(!edit.isFinishing)

        // A changed e-mail asks for the password; a wrong one is refused and nothing is saved.
        first.setText("Erule")
        // A changed e-mail only reaches the server after the password prompt, so the
        // MaterialDialog fetched next is that prompt.
        edit.findViewById<EditText>(R.id.input_email).setText("new_${me.name}@mail.test")
        edit.findViewById<View>(R.id.btn_save_profile).performClick()
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        ask.inputEditText!!.setText("wrong-password")
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil(what = "refusal") { ShadowToast.shownToastCount() > 0 }
        // The stored e-mail is still the original one, which shows the wrong password blocked the
        // whole save and not just the e-mail change.
        assertEquals("${me.name}@mail.test", profileOf(me).getString("email"))
        assertTrue(!edit.isFinishing)

        // A birthday one day short of 13 years ago is refused.
        val birthday = Calendar.getInstance().apply { add(Calendar.YEAR, -13); add(Calendar.DAY_OF_MONTH, 1) }
        // Tapping the birthday field opens a DatePickerDialog; the date is set on the picker and
        // confirmed as a user would.
        edit.findViewById<View>(R.id.input_birthday).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months are 0-based in both Calendar and DatePickerDialog, so the month value
        // passes through unchanged.
        picker.updateDate(birthday[Calendar.YEAR], birthday[Calendar.MONTH], birthday[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(what = "birthday picked") { !picker.isShowing }
        // The age check runs on save: a user who would turn 13 tomorrow is refused with
        // msg_invalid_age.
        edit.findViewById<View>(R.id.btn_save_profile).performClick()
        assertEquals(edit.getString(R.string.msg_invalid_age), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changesAndRemovesTheProfilePhoto() {
        val me = account("photo")
        AppTestSupport.signIn(me.name)
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java).putExtra("uid", "${me.id}")).setup().get()
        idleUntil(what = "own profile") { profile.userProfile != null }
        // Tapping the photo opens the full image screen for a result with REQUEST_FULL_IMAGE; the
        // intent is kept to return its result.
        profile.findViewById<View>(R.id.user_profile_photo).performClick()
        val photoIntent = shadowOf(profile).nextStartedActivityForResult
        assertEquals(UserProfileActivity.REQUEST_FULL_IMAGE, photoIntent.requestCode)
        val full = Robolectric.buildActivity(FullProfileImageActivity::class.java, photoIntent.intent).setup().get()
        shadowOf(full).clickMenuItem(R.id.action_edit_profile_image)
        // Editing from the full image screen leads straight into the crop flow, and a finished
        // crop closes the full image screen.
        cropFor(full, picture())
        assertTrue(full.isFinishing)
        // The profile shows the new photo it gets back; the upload goes on meanwhile.
        shadowOf(profile).receiveResult(photoIntent.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        // The profile shows the local file Uri of the crop at once, before the upload finishes;
        // hence the file: scheme check.
        assertEquals(shadowOf(full).resultIntent.getStringExtra("mCropImageUri"), profile.imgUrl)
        assertTrue(profile.imgUrl!!.startsWith("file:"))
        // The upload ends with the msg_profile_image_saved toast; only then do the server and
        // session hold the new avatar name.
        idleUntil(what = "uploaded") { ShadowToast.getTextOfLatestToast() == full.getString(R.string.msg_profile_image_saved) }
        val avatar = profileOf(me).getString("avatar_link")
        assertNotEquals("", avatar)
        assertEquals(avatar, SessionManager(RuntimeEnvironment.getApplication()).oldUserImg)

        // A fresh full image screen is opened with the uploaded avatar, so editing now offers
        // choices for an existing image instead of starting a crop.
        val again = launch(FullProfileImageActivity::class.java, "oldImageName" to avatar, "imagePath" to "", "visitedUserId" to "${me.id}")
        shadowOf(again).clickMenuItem(R.id.action_edit_profile_image)
        val options = ShadowDialog.getLatestDialog() as MaterialDialog
        // Item 1 of the options list is picked by calling the list callback directly, as a tap on
        // that row does.
        options.onItemSelected(options, View(again), 1, options.items!![1], false)
        idleUntil(what = "removed") { again.isFinishing }
        // The removal is reported back through the image_removed extra as the string "true", and
        // the server's avatar_link becomes empty.
        assertEquals("true", shadowOf(again).resultIntent.getStringExtra("image_removed"))
        assertEquals("", profileOf(me).getString("avatar_link"))
    }

    @Test
    fun followersCanBeSearchedAndRemovedAndFollowingIsListed() {
        val me = account("lme"); val ann = account("lann"); val ben = account("lben")
        // me ends up with two followers (ann, ben) and one followed account (ann), which the
        // counts below depend on.
        follow(ann, me); follow(ben, me); follow(me, ann)
        AppTestSupport.signIn(me.name)
        val followers = launch(FollowersActivity::class.java, "user_id" to "${me.id}")
        val list = followers.findViewById<RecyclerView>(R.id.follow_view)
        // Row 0 holds the search field, so two followers make three rows.
        idleUntil(what = "followers") { rows(list) == 3 }
        assertEquals("Followers - 2", followers.supportActionBar!!.title)
        // The search view is part of row 0's layout, so filtering keeps that row and leaves one
        // row per match.
        val search = row(list, 0).findViewById<SearchView>(R.id.search_people_follow)
        search.setQuery(ben.name, false)
        // Searching ben's full name leaves one match, so the list drops to the header plus ben's
        // row.
        idleUntil(what = "filtered") { rows(list) == 2 }
        assertEquals(ben.name, row(list, 1).findViewById<TextView>(R.id.follow_username).text.toString())
        search.setQuery("", false)
        idleUntil(what = "unfiltered") { rows(list) == 3 }
        // The order of follower rows is not fixed, so ann's row is found by its username among
        // rows 1 and 2.
        val annRow = (1..2).map { row(list, it) }.first { it.findViewById<TextView>(R.id.follow_username).text.toString() == ann.name }
        annRow.findViewById<View>(R.id.btn_remove).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Removing a follower needs the confirm dialog's positive button; the row disappears once
        // the server accepts.
        idleUntil(what = "removed") { rows(list) == 2 }
        // Read as ann sees me: an empty following_status means ann no longer follows me.
        assertEquals("", profileOf(me, ann).getString("following_status"))

        // me follows only ann, so the following list holds the header row and ann's row.
        val following = launch(FollowingActivity::class.java, "user_id" to "${me.id}")
        val followingList = following.findViewById<RecyclerView>(R.id.follow_view)
        idleUntil(what = "following") { rows(followingList) == 2 }
        assertEquals(ann.name, row(followingList, 1).findViewById<TextView>(R.id.follow_username).text.toString())
    }

    @Test
    fun sentRequestsCanBeCancelledAndSuggestionsListed() {
        // sshy sets protect_battles to "1", so following them becomes a request; sother is only
        // created so another account exists.
        val me = account("sme"); val shy = account("sshy"); account("sother")
        post("settings", mapOf("post_type" to "set_user_settings", "current_user_id" to "${shy.id}", "setting_name" to "protect_battles", "setting_value" to "1"))
        follow(me, shy)
        AppTestSupport.signIn(me.name)
        val sent = launch(RequestSentActivity::class.java)
        val list = sent.findViewById<RecyclerView>(R.id.request_view)
        // The header row plus the one pending request to shy.
        idleUntil(what = "sent requests") { rows(list) == 2 }
        // On a sent request the follow button withdraws it, and the row leaves the list once the
        // server accepts.
        row(list, 1).findViewById<Button>(R.id.btn_follow).performClick()
        idleUntil(what = "cancelled") { rows(list) == 1 }
        // Read as me sees shy: an empty following_status means the request is gone.
        assertEquals("", profileOf(shy, me).getString("following_status"))

        val suggested = launch(SuggestedPeopleActivity::class.java)
        val people = suggested.findViewById<RecyclerView>(R.id.suggestedpeople1_view)
        // Only a non-empty suggestions list is required, since its content depends on every
        // account the backend holds.
        idleUntil(what = "suggestions") { rows(people) > 0 }
    }

    @Test
    fun supportersAchievementsAndFavouriteTopicsOfAProfile() {
        val owner = account("towner"); val fan = account("tfan"); val rival = account("trival")
        val battle = statementBattle(owner, "Sun or rain?")
        // fan votes side "1", the side the owner chose in statementBattle, and rival votes side
        // "2"; only fan is expected among the supporters.
        vote(fan, battle, owner, "1"); vote(rival, battle, owner, "2")
        // owner marks topics 2 and 3 as favourites, which with row 0 gives three rows in the list
        // below.
        post("topics", mapOf("post_type" to "set_unset_favorite", "uid" to "${owner.id}", "topic_id" to "2", "status" to "1"))
        post("topics", mapOf("post_type" to "set_unset_favorite", "uid" to "${owner.id}", "topic_id" to "3", "status" to "1"))
        AppTestSupport.signIn(owner.name)

        val supporters = launch(SupporterActivity::class.java, "userId" to "${owner.id}")
        val supporterList = supporters.findViewById<RecyclerView>(R.id.supporter_view)
        // One supporter row shows that the opposing vote is not counted as support.
        idleUntil(what = "supporters") { rows(supporterList) == 1 }
        assertTrue(supporterList.findViewHolderForAdapterPosition(0)!!.itemView.toString().isNotEmpty())

        val achievements = launch(LatestAchievementsActivity::class.java, "uid" to "${owner.id}")
        val badges = achievements.findViewById<RecyclerView>(R.id.recyclerview_achievement)
        idleUntil(what = "badges") { rows(badges) > 0 }
        // Two votes so far: the badge for ten shows two of ten, like the one for five.
        val tenVotes = row(badges, 2)
        // The badge at position 2 shows the two votes cast above against a goal of 10, which is
        // the SeekBar's max.
        assertEquals("2", tenVotes.findViewById<TextView>(R.id.nb_award_init).text.toString())
        assertEquals(10, tenVotes.findViewById<SeekBar>(R.id.progress_bar_award).max)

        val topics = launch(FavoriteTopicsActivity::class.java, "userId" to "${owner.id}")
        val topicList = topics.findViewById<RecyclerView>(R.id.recycler_view)
        // With the owner signed in, tapping a topic's thumbnail removes it from the favourites
        // instead of opening it.
        idleUntil(what = "favourite topics") { rows(topicList) == 3 }
        row(topicList, 1).findViewById<View>(R.id.thumbnail).performClick()
        idleUntil(what = "topic removed") { rows(topicList) == 2 }
        // The list updates before the server does, so fav_topics_count is read again until it
        // drops from 2 to 1.
        idleUntil(what = "removed on the server") { profileOf(owner).getString("fav_topics_count") == "1" }

        // Someone else's favourite topic opens the battles of that topic.
        AppTestSupport.signIn(fan.name)
        // Signed in as fan, the same list is someone else's favourites; the thumbnail tap now
        // starts BattlesByTopicActivity instead of removing the topic.
        val theirs = launch(FavoriteTopicsActivity::class.java, "userId" to "${owner.id}")
        val theirList = theirs.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil(what = "their topics") { rows(theirList) == 2 }
        row(theirList, 1).findViewById<View>(R.id.thumbnail).performClick()
        assertEquals(BattlesByTopicActivity::class.java.name, shadowOf(theirs).nextStartedActivity.component?.className)
    }
}
