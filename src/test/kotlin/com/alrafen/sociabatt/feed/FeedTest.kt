/*
 * Robolectric tests drive the battle feed screens against a backend that is started again before
 * each test. Each test first puts accounts, battles, votes and favourites on the backend through
 * BattleData or AppTestSupport, and only then builds the activities, because an activity loads its
 * list as part of setup(). Progress is checked through idleUntil, which waits until the adapter's
 * rows reach an expected state. The rows, sheet and pickTopic helpers read a list's
 * BattlesListAdapter and drive the most recently shown filter bottom sheet. The screens covered
 * are the home feed with its paging, refresh and filter, bottom navigation, the in-app update
 * snackbar, the other battle lists, and following topics.
 */
package com.alrafen.sociabatt.feed

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.view.ChatRoomActivity
import com.alrafen.sociabatt.view.FavoriteBattlesActivity
import com.alrafen.sociabatt.view.LatestBattlesActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.MyBattlesActivity
import com.alrafen.sociabatt.view.NewCreateBattleActivity
import com.alrafen.sociabatt.view.NotificationsActivity
import com.alrafen.sociabatt.view.PickedBattlesActivity
import com.alrafen.sociabatt.view.TopicsActivity
import com.alrafen.sociabatt.view.UnpublishedBattles
import com.alrafen.sociabatt.view.UpdateStateListener
import com.alrafen.sociabatt.view.UserProfileActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import androidx.preference.PreferenceManager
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Read on each access, so it gives the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts its own backend before it seeds any data.
     */
    @Before
    fun setUp() { AppTestSupport.startBackend() }

    /**
     * Gets the rows straight from the adapter instead of the views, so the check also covers rows
     * that are not laid out; the cast throws if the list's adapter is of another type.
     */
    private fun rows(activity: Activity, listId: Int): List<Battle> =
        (activity.findViewById<RecyclerView>(listId).adapter as BattlesListAdapter).battleList

    /**
     * Finds the sheet through its apply button and returns that button's root view, so that every
     * control in the sheet can be looked up by id; the !! throws if the latest dialog has no apply
     * button.
     */
    private fun sheet(): View = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.bs_button_apply)!!.rootView

    /** Picks [label] in the sheet's topic spinner once the topics have arrived. */
    private fun pickTopic(root: View, label: String?) {
        // The spinner is filled once the topics arrive, so until then its adapter may be missing
        // or empty.
        val spinner = root.findViewById<Spinner>(R.id.bs_list_topic)
        // Gives the first index whose label matches, or index 0 when label is null, or null while
        // the spinner holds no items. For example, label "Music" with items ["Select topic",
        // "Sports", "Music"] gives 2.
        fun at() = (0 until (spinner.adapter?.count ?: 0)).firstOrNull { label == null || spinner.adapter.getItem(it).toString() == label }
        // The loop keeps waiting until the wanted entry exists, so a selection is never made
        // against a list that is still empty.
        idleUntil(what = "topics") { at() != null }
        spinner.setSelection(at()!!)
    }

    @Test
    fun homeFeedPagesRefreshesAndFilters() {
        val owner = BattleData.account("feedowner")
        // Eleven battles are made, oldest first; only the 11th one has the topic Music, so a Music
        // filter has exactly one match and ids[10] is the newest.
        val ids = (1..11).map { BattleData.battle(owner, "Feed battle $it", topic = if (it == 11) "Music" else "Sports") }
        val viewer = BattleData.signIn(BattleData.account("feedviewer"))
        // The single vote, on the oldest battle, is what the "picked" filter further down should
        // return.
        BattleData.vote(viewer, ids[0], 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A page holds 10 rows, so 11 battles leave ids[0] for the second request.
        idleUntil(what = "page 0") { activity.battleList!!.size == 10 }
        // The rows come newest first: ids[10] down to ids[1].
        assertEquals(ids.reversed().take(10), activity.battleList!!.map { it.battleId })
        // laying the list out reaches its end: page 2 brings the oldest battle
        BattleData.holderAt(activity.findViewById(R.id.main_battles_view), 9)
        // Reaching ids[0] shows that the next page was appended after the list was scrolled to its
        // end.
        idleUntil(what = "page 2") { activity.battleList!!.any { it.battleId == ids[0] } }

        // pull to refresh: page 0 again
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // SwipeRefreshLayout keeps its refresh listener in a private field that has no getter, so
        // reflection reads it and calls it directly in place of a real swipe; renaming that field
        // in the library would break this step.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A size of 10 and not 11 shows that the refresh replaced the rows with page 0 instead of
        // adding to them.
        idleUntil(what = "refresh") { activity.battleList!!.size == 10 }

        // filter sheet: topic Music only, saved for the next start
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        pickTopic(sheet(), "Music")
        // sheet() is called again so the lookup is made on the current latest dialog.
        sheet().findViewById<Button>(R.id.bs_button_apply).performClick()
        idleUntil(what = "filtered") { activity.battleList!!.isNotEmpty() && activity.battleList!!.all { it.topicName == "Music" } }
        // With 11 battles and a single Music one, the first filtered row must be ids[10].
        assertEquals(ids[10], activity.battleList!![0].battleId)
        // A second MainActivity is built to check that the filter was saved and is read back when
        // the screen starts.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(what = "saved filter") { again.battleList!!.isNotEmpty() }
        assertTrue(again.battleList!!.all { it.topicName == "Music" })

        // picked only: the one battle voted on; reset brings everything back
        shadowOf(again).clickMenuItem(R.id.action_filter)
        // The root view is kept in a local because several controls of this one sheet are used
        // below.
        val root = sheet()
        // The reopened sheet must preselect the saved topic, Music, before it is cleared.
        idleUntil(what = "saved topic shown") { root.findViewById<Spinner>(R.id.bs_list_topic).selectedItem?.toString() == "Music" }
        // The "picked only" box has no id used here; the code takes the first CheckBox among the
        // spinner's siblings.
        val picked = (root.findViewById<Spinner>(R.id.bs_list_topic).parent as ViewGroup).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.first { it is CheckBox } as CheckBox }
        // A null label selects index 0, which takes the topic off, so that only the picked flag
        // filters the list.
        pickTopic(root, null)
        picked.isChecked = true
        root.findViewById<Button>(R.id.bs_button_apply).performClick()
        // Only ids[0] was voted on by the viewer, so the picked list must contain exactly that one
        // battle.
        idleUntil(what = "picked") { again.battleList!!.map { it.battleId } == listOf(ids[0]) }
        shadowOf(again).clickMenuItem(R.id.action_filter)
        sheet().findViewById<Button>(R.id.bs_button_reset).performClick()
        // After reset all 11 battles match again, so the first page is full at 10 rows.
        idleUntil(what = "reset") { again.battleList!!.size == 10 }
    }

    @Test
    fun bottomNavigationOpensEachPlace() {
        val me = BattleData.signIn(BattleData.account("navuser"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Runs the menu item's action as a tap on the navigation bar would.
        fun tap(id: Int) { nav.menu.performIdentifierAction(id, 0) }

        tap(R.id.action_chat)
        // nextStartedActivity takes each intent off the queue of started intents, so every assert
        // below sees the intent started by the latest tap.
        assertEquals(ChatRoomActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The stored count is set to a nonzero value first, so that the wait further down can show
        // that opening notifications clears it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("count_key", 4).commit()
        tap(R.id.action_notification)
        assertEquals(NotificationsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Waits until the stored notification count is reset to 0 after the notifications screen
        // is opened.
        idleUntil { PreferenceManager.getDefaultSharedPreferences(app).getInt("count_key", -1) == 0 }
        tap(R.id.action_profile)
        // The profile is opened for the signed-in user, whose id is passed as a String extra.
        assertEquals(me.id.toString(), shadowOf(activity).nextStartedActivity.getStringExtra("uid"))

        tap(R.id.action_create_battle)
        // The create tap shows a bottom sheet in which the type of battle is chosen.
        val create = (ShadowDialog.getLatestDialog() as BottomSheetDialog)
        // image battles first ask for the images and camera permissions, then open on the next tap
        create.findViewById<View>(R.id.case_image)!!.performClick()
        // Robolectric records a runtime permission request as a started intent that carries this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        // what Android 13+ grants to this app (never the storage permissions)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.CAMERA)
        // Once the permissions are granted, the same tap opens the creation screen.
        create.findViewById<View>(R.id.case_image)!!.performClick()
        assertEquals("image", shadowOf(activity).nextStartedActivity.getStringExtra("battle_type"))
        // The first sheet has already acted, so the sheet is opened again for the statement type.
        tap(R.id.action_create_battle)
        val create2 = (ShadowDialog.getLatestDialog() as BottomSheetDialog)
        create2.findViewById<View>(R.id.case_statement)!!.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NewCreateBattleActivity::class.java.name, next.component!!.className)
        assertEquals("statement", next.getStringExtra("battle_type"))
        // Opening creation for a statement battle also finishes MainActivity.
        assertTrue(activity.isFinishing)

        // home reloads page 0 and clears a saved filter
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(what = "rows") { home.battleList!!.isNotEmpty() }
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.performIdentifierAction(R.id.action_home, 0)
        // The tap empties the list at once, before the reload comes back, so this check must run
        // before any idling.
        assertTrue(home.battleList!!.isEmpty())
        assertEquals(home.getString(R.string.app_name), home.toolbar!!.title.toString())
        // The reload then fills the list again.
        idleUntil(what = "reload") { home.battleList!!.isNotEmpty() }
    }

    @Test
    fun downloadedUpdateOffersARestart() {
        BattleData.signIn(BattleData.account("updater"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fake update manager from Play Core's testing package lets the test step through the
        // update states without the Play Store.
        val play = FakeAppUpdateManager(activity)
        // The app's listener is registered on the fake, so each state change below reaches it.
        play.registerListener(UpdateStateListener(activity, play))
        // Makes a newer version code, 2, available; the flexible flow below needs an available
        // update to start.
        play.setUpdateAvailable(2)
        play.startUpdateFlowForResult(play.appUpdateInfo.result, AppUpdateType.FLEXIBLE, activity, 11)
        // Accepting, starting and completing the download brings the fake to the downloaded state,
        // which is what the listener reacts to.
        play.userAcceptsUpdate()
        play.downloadStarts()
        play.downloadCompletes()
        // The snackbar is posted to the main looper, so the looper is idled before the view tree
        // is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val text = findText(activity.window.decorView, "An update has just been downloaded.")
        assertTrue("snackbar shown", text != null)
        // The action button is looked up inside the same snackbar layout that holds the message.
        val action = (text!!.parent as ViewGroup).findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        assertEquals("RESTART", action.text.toString())
        action.performClick()
        // The fake reports its install splash screen once it has been asked to complete the
        // update, so this shows that the RESTART action passed the request to the manager.
        assertTrue(play.isInstallSplashScreenVisible)
    }

    /**
     * Searches the tree depth first and returns the first TextView whose whole text equals the
     * given text, or null when none matches.
     */
    private fun findText(v: View, text: String): TextView? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun battleListsLoadPageFilterAndShowTheirEmptyState() {
        // Only the owner is signed in; the other account exists just to own a battle that is not
        // the owner's.
        val owner = BattleData.signIn(BattleData.account("listowner"))
        val other = BattleData.account("listother")
        // empty states first: nothing saved, nothing unpublished, no battles of my own
        val fav0 = Robolectric.buildActivity(FavoriteBattlesActivity::class.java).setup().get()
        // Each empty screen is built before any battle exists, so its empty-state view must become
        // visible.
        idleUntil(what = "empty favourites") { fav0.findViewById<View>(R.id.linear_nofav_battles).visibility == View.VISIBLE }
        val unp0 = Robolectric.buildActivity(UnpublishedBattles::class.java).setup().get()
        idleUntil(what = "empty unpublished") { unp0.findViewById<View>(R.id.linear_nolatest_battles).visibility == View.VISIBLE }
        val picked0 = Robolectric.buildActivity(PickedBattlesActivity::class.java).setup().get()
        idleUntil(what = "empty picked") { picked0.findViewById<View>(R.id.linear_nolatest_battles).visibility == View.VISIBLE }
        // MyBattlesActivity reads the user to show from the userId and userFullName extras, as
        // UserProfileActivity sends them.
        val mine0 = Robolectric.buildActivity(MyBattlesActivity::class.java,
            Intent(app, MyBattlesActivity::class.java).putExtra("userId", owner.id.toString()).putExtra("userFullName", "Me")).setup().get()
        idleUntil(what = "empty mine") { mine0.findViewById<View>(R.id.linear_no_my_battles).visibility == View.VISIBLE }

        // Eleven battles belong to the owner; only mine[0] has the topic Games, the rest have
        // Food.
        val mine = (1..11).map { BattleData.battle(owner, "Mine $it", topic = if (it == 1) "Games" else "Food") }
        // Made last, "Theirs" is the newest battle and the second one with the topic Games.
        val theirs = BattleData.battle(other, "Theirs", topic = "Games")
        // Status 1 unpublishes mine[1], which should then be shown only on the unpublished screen.
        AppTestSupport.post("battles", mapOf("post_type" to "unpublish_battles", "bid" to mine[1].toString(), "uid" to owner.id.toString(), "status" to "1"))
        AppTestSupport.post("battles", mapOf("post_type" to "add_favorite_battle", "bid" to theirs.toString(), "uid" to owner.id.toString()))
        // This vote makes "Theirs" the owner's single picked battle.
        BattleData.vote(owner, theirs, 2)

        // Latest (from MainActivity's menu), paged, filtered by topic
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_latest_battles)
        // The activity is built from the intent that MainActivity started, so any extras it passes
        // are kept.
        val latest = Robolectric.buildActivity(LatestBattlesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil(what = "latest") { rows(latest, R.id.latest_battles_view).size == 10 }
        // The published battles are "Theirs", mine[0] and mine[2] to mine[10], 11 in all; newest
        // first, "Theirs" heads page 0 and mine[0] falls to page 2.
        assertEquals(theirs, rows(latest, R.id.latest_battles_view)[0].battleId)
        BattleData.holderAt(latest.findViewById(R.id.latest_battles_view), 9)
        idleUntil(what = "latest page 2") { rows(latest, R.id.latest_battles_view).any { it.battleId == mine[0] } }
        shadowOf(latest).clickMenuItem(R.id.action_filter)
        pickTopic(sheet(), "Games")
        sheet().findViewById<Button>(R.id.bs_button_apply).performClick()
        // With Games chosen, the two Games battles are listed newest first: theirs, then mine[0].
        idleUntil(what = "latest filtered") { rows(latest, R.id.latest_battles_view).take(2).map { it.battleId } == listOf(theirs, mine[0]) }
        assertTrue(rows(latest, R.id.latest_battles_view).all { it.topicName == "Games" })
        // reopened, the sheet shows the saved topic, so changing only the state keeps it
        shadowOf(latest).clickMenuItem(R.id.action_filter)
        idleUntil(what = "saved topic shown") { sheet().findViewById<Spinner>(R.id.bs_list_topic).selectedItem?.toString() == "Games" }
        // Only the state radio is changed; the topic stays as the sheet shows it.
        sheet().findViewById<RadioGroup>(R.id.bs_radio_group).check(R.id.bs_active)
        sheet().findViewById<Button>(R.id.bs_button_apply).performClick()
        idleUntil(what = "active battles") { rows(latest, R.id.latest_battles_view).isNotEmpty() }
        // The toolbar title changes to the active-battles label, and the topic filter is still
        // Games.
        assertEquals(listOf(app.getString(R.string.active_battles), "Games"),
            listOf(latest.supportActionBar!!.title.toString()) + rows(latest, R.id.latest_battles_view).map { it.topicName }.distinct())

        // Picked (from MainActivity's menu): the battle voted on
        shadowOf(main).clickMenuItem(R.id.action_picked_battles)
        val picked = Robolectric.buildActivity(PickedBattlesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The owner voted on "Theirs" alone, so it is the only picked row.
        idleUntil(what = "picked") { rows(picked, R.id.picked_battles_recycleView).map { it.battleId } == listOf(theirs) }

        // My battles (as UserProfileActivity sends it): 10 then the 11th, minus the unpublished one
        val my = Robolectric.buildActivity(MyBattlesActivity::class.java,
            Intent(app, MyBattlesActivity::class.java).putExtra("userId", owner.id.toString()).putExtra("userFullName", "Me")).setup().get()
        idleUntil(what = "mine") { rows(my, R.id.my_battles_view).size == 10 }
        BattleData.holderAt(my.findViewById(R.id.my_battles_view), 9)
        // After paging, the list holds mine[0] and still has 10 rows.
        idleUntil(what = "mine page 2") { rows(my, R.id.my_battles_view).size == 10 && rows(my, R.id.my_battles_view).any { it.battleId == mine[0] } }
        // The unpublished mine[1] must never be listed among the owner's battles.
        assertFalse(rows(my, R.id.my_battles_view).any { it.battleId == mine[1] })
        // Apply tapped before the sheet's lists have loaded reloads the list
        shadowOf(my).clickMenuItem(R.id.action_filter)
        // Apply is tapped at once, without waiting for the sheet's spinner to load.
        sheet().findViewById<Button>(R.id.bs_button_apply).performClick()
        // The list is cleared at once, before the reload, so this must be checked before any
        // idling.
        assertTrue(rows(my, R.id.my_battles_view).isEmpty())
        idleUntil(what = "mine reloaded") { rows(my, R.id.my_battles_view).size == 10 }

        // Unpublished, favourites
        val unp = Robolectric.buildActivity(UnpublishedBattles::class.java).setup().get()
        // This screen uses the latest list's view id; its only row is the unpublished mine[1].
        idleUntil(what = "unpublished") { rows(unp, R.id.latest_battles_view).map { it.battleId } == listOf(mine[1]) }
        val fav = Robolectric.buildActivity(FavoriteBattlesActivity::class.java).setup().get()
        idleUntil(what = "favourites") { rows(fav, R.id.favorite_battles_view).map { it.battleId } == listOf(theirs) }
        // Rows on the favourites screen carry the favourite flag.
        assertTrue(rows(fav, R.id.favorite_battles_view)[0].isFavorite)

        // By topic (the id a row's topic tap sends)
        val gamesId = rows(fav, R.id.favorite_battles_view)[0].topicId
        val byTopic = Robolectric.buildActivity(BattlesByTopicActivity::class.java,
            Intent(app, BattlesByTopicActivity::class.java).putExtra("topic_id", gamesId)).setup().get()
        idleUntil(what = "by topic") { rows(byTopic, R.id.battle_by_topic_view).isNotEmpty() }
        assertTrue(rows(byTopic, R.id.battle_by_topic_view).all { it.topicName == "Games" })
        // startsWith is used, so the title may go on after the topic name.
        assertTrue(byTopic.supportActionBar!!.title.toString().startsWith("Games"))
    }

    @Test
    fun latestAppliedWithTheTopicLeftAsShownKeepsPagingAndRefreshShowsEachRowOnce() {
        val owner = BattleData.signIn(BattleData.account("pager"))
        // The data is the same as in the home feed test: ten Sports battles and one Music battle,
        // ids[10].
        val ids = (1..11).map { BattleData.battle(owner, "Paged $it", topic = if (it == 11) "Music" else "Sports") }
        val latest = Robolectric.buildActivity(LatestBattlesActivity::class.java).setup().get()
        fun latestRows() = rows(latest, R.id.latest_battles_view)
        idleUntil(what = "latest") { latestRows().size == 10 }
        // the sheet's topic left at its first entry ("Select topic"): every topic, and the list still pages
        shadowOf(latest).clickMenuItem(R.id.action_filter)
        // A null label selects index 0, the entry that means no topic.
        pickTopic(sheet(), null)
        sheet().findViewById<Button>(R.id.bs_button_apply).performClick()
        // Without a topic filter, the newest battle, ids[10], comes first.
        idleUntil(what = "any topic") { latestRows().firstOrNull()?.battleId == ids[10] }
        BattleData.holderAt(latest.findViewById(R.id.latest_battles_view), 9)
        // Paging must still work after a filter was applied with no topic chosen.
        idleUntil(what = "page 2") { latestRows().any { it.battleId == ids[0] } }
        // pull to refresh: page 0 in place of the rows shown
        val newest = BattleData.battle(owner, "Newest")
        // isRefreshing is set before the callback, as a real swipe would have set it.
        val swipe = latest.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).apply { isRefreshing = true }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil(what = "refresh") { latestRows().firstOrNull()?.battleId == newest }
        // The list holds exactly 10 rows, so page 0 replaced the rows shown instead of being added
        // to them, and each row appears once.
        assertEquals(10, latestRows().size)
    }

    @Test
    fun pickedKeepsPagingAfterReset() {
        val me = BattleData.signIn(BattleData.account("picker"))
        val owner = BattleData.account("pickowner")
        (1..11).forEach { BattleData.vote(me, BattleData.battle(owner, "Picked $it"), 1) }
        val picked = Robolectric.buildActivity(PickedBattlesActivity::class.java).setup().get()
        idleUntil(what = "picked") { rows(picked, R.id.picked_battles_recycleView).size == 10 }
        shadowOf(picked).clickMenuItem(R.id.action_filter)
        sheet().findViewById<Button>(R.id.bs_button_reset).performClick()
        // Reset must reload page 0, 10 rows.
        idleUntil(what = "reset") { rows(picked, R.id.picked_battles_recycleView).size == 10 }
        BattleData.holderAt(picked.findViewById(R.id.picked_battles_recycleView), 9)
        // 11 rows show that, after the reset, scrolling to the end still loads the next page.
        idleUntil(what = "page 2") { rows(picked, R.id.picked_battles_recycleView).size == 11 }
    }

    @Test
    fun topicsCanBeFollowedAndUnfollowed() {
        val me = BattleData.signIn(BattleData.account("topicfan"))
        val activity = Robolectric.buildActivity(TopicsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The test waits until at least 8 topics are listed, so that the card at position 1
        // exists.
        idleUntil(what = "topics") { (list.adapter?.itemCount ?: 0) >= 8 }
        // Reads the user's followed topics from the backend as raw text, so a follow can be
        // checked apart from the UI.
        fun favourites() = AppTestSupport.postText("topics", mapOf("post_type" to "read_favorite_topics", "uid" to me.id.toString(), "app_lang" to "en",
            "device_lang" to "en"))
        val holder = BattleData.holderAt(list, 1)
        val title = holder.itemView.findViewById<TextView>(R.id.title).text.toString()
        // Tapping the card follows its topic; the backend list must then name that topic's title.
        holder.itemView.findViewById<View>(R.id.card_view).performClick()
        idleUntil(what = "followed") { favourites().contains(title) }
        // A second tap on the same card unfollows it.
        BattleData.holderAt(list, 1).itemView.findViewById<View>(R.id.card_view).performClick()
        // Both the adapter's isFavorite flag and the backend must show the unfollow.
        idleUntil(what = "unfollowed") { (list.adapter as com.alrafen.sociabatt.adapter.TopicsAdapter).isFavorite == 0 && !favourites().contains(title) }

        // A follow that cannot reach the server is undone on the card and says why.
        AppTestSupport.withServerUnreachable {
            BattleData.holderAt(list, 1).itemView.findViewById<View>(R.id.card_view).performClick()
            // The request fails while the server is unreachable, and the app shows this toast.
            idleUntil(what = "the failure") { ShadowToast.getTextOfLatestToast() == "Cannot connect to Internet...Please check your connection!" }
        }
        // The card's title is gray once the failed follow has been undone.
        assertEquals(Color.GRAY, BattleData.holderAt(list, 1).itemView.findViewById<TextView>(R.id.title).currentTextColor)
    }
}
