/*
 * Runs the home feed of battles. onCreate builds the list, its adapter and the endless scroll
 * listener, then loads page 0. loadNewsFeedActivity sends a Volley request whose listener classes
 * receive this activity and fill the rows. The filter sheet, the Reset button and pull to refresh
 * all empty the list, reset the scroll listener and load page 0 again. Filters reach the request
 * only through shared preferences, so they must be saved before each reload. The same onCreate
 * also writes the user's Firestore chat entry and starts the Play update check, whose listener is
 * released in onDestroy.
 */
package com.alrafen.sociabatt.view

import android.app.SearchManager
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.firestore.FirebaseFirestore
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager

/**
 * Home screen: the news feed of battles, loaded page by page with the filters saved under the
 * *_MAIN keys (NewsFeedStringRequest reads them when the request is sent). It hosts the bottom
 * navigation, the search box, the filter sheet, the links to the latest and picked battles and the
 * in-app update check.
 */
class MainActivity : BaseActivity() {
    /**
     * Created in onCreate before anything that uses session!!, so every method that reads the user
     * id from it must run after onCreate.
     */
    var session: SessionManager? = null
    var db: SQLiteHandler? = null
    /**
     * The rows of the feed; it is cleared together with the adapter on every reload and is also
     * what updateEmptyActivityLayout inspects.
     */
    var battleList: MutableList<Battle>? = null
    var battleAdapter: BattlesListAdapter? = null
    var recyclerView: RecyclerView? = null
    var linearLayoutShimmer: View? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var pBar: ProgressBar? = null
    var toolbar: Toolbar? = null
    /**
     * Both defaults are filled from string resources in onCreate; clearPreferences saves them as
     * the country and topic names when the filters are reset.
     */
    var defaultCountryValue: String = ""
    var defaultTopicValue: String = ""

    private var linearNoBattles: View? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var spCountries: Spinner? = null
    private var spTopics: Spinner? = null
    private var radioGroup: RadioGroup? = null
    private var radioGroup2: RadioGroup? = null
    /**
     * Position of the checked button among radioGroup's children, 0 until one is picked. It is
     * written by the group's listener and read by Apply, and it outlives the sheet, which is
     * rebuilt on each opening.
     */
    private var checkedIndex: Int = 0
    private var checkedIndex2: Int = 0
    /**
     * Null until onCreateOptionsMenu has run, hence the safe calls; Apply and Reset swap its icon
     * to show whether a filter is active.
     */
    private var filterItem: MenuItem? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Registered in checkForAppUpdate and unregistered in onDestroy; both fields stay null if the
     * check never ran.
     */
    private var updateStateListener: UpdateStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        session = SessionManager(applicationContext)
        db = SQLiteHandler(applicationContext)

        // The labels are the names sent when no country or topic filter is saved.
        defaultTopicValue = resources.getString(R.string.lbl_select_topic)
        defaultCountryValue = resources.getString(R.string.lbl_select_country)

        recyclerView = findViewById(R.id.main_battles_view)
        linearNoBattles = findViewById(R.id.linear_no_battles_feed)
        swipeContainer = findViewById(R.id.swipeContainer)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        pBar = findViewById(R.id.progressBar)

        battleList = ArrayList()
        // The adapter takes session!!, so the session must exist before this line.
        battleAdapter = BattlesListAdapter(this, session!!, battleList as ArrayList<Battle>)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = battleAdapter

        // Pull to refresh replaces the list with page 0, keeping the saved filters.
        swipeContainer?.setOnRefreshListener {
            // resetState lets the endless listener count pages from the start again; without it, a
            // scroll after the refresh would continue from the old page number.
            battleAdapter?.clear()
            battleList?.clear()
            battleAdapter?.notifyDataSetChanged()
            scrollListener?.resetState()
            loadNewsFeedActivity(session!!.userId.toString(), false, 0)
            // The refresh spinner is stopped at once, because loadNewsFeedActivity with isLoadMore
            // false shows the shimmer as the loading indicator instead.
            swipeContainer?.isRefreshing = false
        }

        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Page 0 is loaded below, so the listener's page N asks for page N + 1.
                val newPage = page + 1
                // Trace: listener page 1 gives newPage 2, which is loaded with the bottom progress
                // bar; listener page 0 gives 1 and is not loaded.
                if (newPage > 1) {
                    loadNewsFeedActivity(session!!.userId.toString(), true, newPage)
                }
            }
        }
        // Safe to force, as scrollListener was assigned just above.
        recyclerView?.addOnScrollListener(scrollListener!!)

        findViewById<BottomNavigationView>(R.id.bottom_navigation)
                .setOnItemSelectedListener(NavigationItemListener(this))

        // The edit screen comes back here with a message to show.
        val updateBattle = intent.getStringExtra("updateBattle")
        // Absent on a normal launch, so the snackbar shows only when a caller put this extra in
        // the intent.
        if (updateBattle != null) {
            Helper.showSnackBar(this, updateBattle, Snackbar.LENGTH_LONG, "normal", null, null)
        }

        // Runs once per creation of the activity, so each new MainActivity (for example after the
        // latest or picked screens) checks again.
        checkForAppUpdate()

        // Partners' conversation lists need this user's chat entry, even before they open Chat.
        setUserInChatFirestore()

        // The first load uses isLoadMore false, so the shimmer covers the screen until
        // NewsFeedResponseListener hides it.
        loadNewsFeedActivity(session!!.userId.toString(), false, 0)
    }

    override fun onDestroy() {
        // Both are set together in checkForAppUpdate; the check covers a destroy that happens
        // before they were set.
        if (appUpdateManager != null && updateStateListener != null) {
            appUpdateManager!!.unregisterListener(updateStateListener!!)
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // The menu's search item must carry an appcompat SearchView as its action view, or this
        // cast throws.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = resources.getString(R.string.action_search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // SearchResultsActivity reads the query of an ACTION_SEARCH intent.
                val searchIntent = Intent(this@MainActivity, SearchResultsActivity::class.java)
                searchIntent.action = Intent.ACTION_SEARCH
                searchIntent.putExtra(SearchManager.QUERY, query)
                startActivity(searchIntent)
                // This activity is finished so it does not stay beneath the results screen.
                finish()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves the change to the default handling; nothing is searched
                // until the query is submitted.
                return false
            }
        })

        filterItem = menu.findItem(R.id.action_filter)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                showFilterSheet()
                return true
            }
            // These screens come back by starting MainActivity again, so this one is finished.
            R.id.action_latest_battles -> {
                startActivity(Intent(this, LatestBattlesActivity::class.java))
                finish()
                return true
            }
            R.id.action_picked_battles -> {
                startActivity(Intent(this, PickedBattlesActivity::class.java))
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Filter sheet of the feed: time and result groups, country and topic spinners and the
     * "picked only" box. Apply saves them under the *_MAIN keys and reloads page 0.
     */
    private fun showFilterSheet() {
        // A new dialog and view are built on every opening, so the saved state is restored at the
        // end of this method each time.
        mBottomSheetDialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.item_filter_bottom_sheet, null)
        mBottomSheetDialog!!.setContentView(sheetView)
        mBottomSheetDialog!!.show()

        // Both lists come headed by their "no country" / "no topic" entry, and the listeners
        // select the positions saved by Apply.
        spCountries = sheetView.findViewById(R.id.bs_list_country)
        spTopics = sheetView.findViewById(R.id.bs_list_topic)
        Helper.getFilterSheetLists(spCountries!!, spTopics!!, this)

        // The sheet is shared with other screens; only the feed adds the "picked only" box, below
        // the topic spinner.
        val checkPicked = CheckBox(this)
        checkPicked.text = resources.getString(R.string.lc_picked_only)
        // A missing saved value is not equal to 1, so the box then starts unchecked.
        checkPicked.isChecked = Helper.loadPreferences(KEY_CHECKEDBOX, KEYSHARED_CHECKEDBOX) == 1
        // The box is inserted right after the topic spinner in its parent, which must be a
        // ViewGroup; another parent type makes this cast throw.
        val sheetContent = spTopics!!.parent as ViewGroup
        sheetContent.addView(checkPicked, sheetContent.indexOfChild(spTopics) + 1)

        val mButtonApply: Button = sheetView.findViewById(R.id.bs_button_apply)
        val mButtonReset: Button = sheetView.findViewById(R.id.bs_button_reset)
        radioGroup = sheetView.findViewById(R.id.bs_radio_group)
        radioGroup2 = sheetView.findViewById(R.id.bs_radio_group2)

        radioGroup?.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = radioGroup!!.findViewById<View>(checkedId) as RadioButton
            // indexOfChild counts every child of the group, so the saved index matches the option
            // only while the group holds just its buttons in order.
            checkedIndex = radioGroup!!.indexOfChild(radioButton)
        }
        radioGroup2?.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = radioGroup2!!.findViewById<View>(checkedId) as RadioButton
            checkedIndex2 = radioGroup2!!.indexOfChild(radioButton)
        }

        mButtonApply.setOnClickListener {
            // The coloured icon marks an active filter; Reset puts back the plain one.
            filterItem?.setIcon(R.drawable.colored_round_tune_white_24)

            // Saved before the reload, because the request reads the filters from preferences.
            Helper.savePreferences(KEY_RADIO_BUTTON, checkedIndex, KEYSHARED_RADIO_BUTTON)
            Helper.savePreferences(KEY_RADIO2_BUTTON, checkedIndex2, KEYSHARED_RADIO2_BUTTON)
            // Country and topic each keep the spinner position and the shown name under separate
            // keys. A null selectedItem, as when a list has no entries yet, leaves the name saved
            // earlier in place.
            Helper.savePrefSpinner(KEY_SPINNER_COUNTRY_NAME, spCountries!!.selectedItemPosition, KEYSHARED_SPINNER_COUNTRY_NAME)
            if (spCountries!!.selectedItem != null) {
                Helper.saveSharedPreference(KEY_SPINNER_COUNTRY, spCountries!!.selectedItem.toString(), KEYSHARED_SPINNER_COUNTRY)
            }
            Helper.savePrefSpinner(KEY_SPINNER_TOPIC, spTopics!!.selectedItemPosition, KEYSHARED_SPINNER_TOPIC)
            if (spTopics!!.selectedItem != null) {
                Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, spTopics!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
            }
            Helper.savePreferences(KEY_CHECKEDBOX, if (checkPicked.isChecked) 1 else 0, KEYSHARED_CHECKEDBOX)

            mBottomSheetDialog!!.dismiss()

            // country_case sends the country name, while topic_case sends the topic position.
            val params = Bundle()
            params.putString("battle_case", checkedIndex.toString())
            params.putString("battle_case2", checkedIndex2.toString())
            params.putString("country_case", spCountries!!.selectedItem?.toString())
            params.putString("topic_case", spTopics!!.selectedItemPosition.toString())
            Helper.setFirebaseLogEvent("battle_filter", params)

            // Called after every save above, so the new request reads the filters just chosen.
            reloadFeed()

            // The later blocks override the earlier ones. Example: checkedIndex 1 and
            // checkedIndex2 2 end on the lost battles title, and a checked box ends on the picked
            // title whatever the groups say. Indexes outside these cases leave the title as it
            // was.
            when (checkedIndex) {
                0 -> toolbar?.title = resources.getString(R.string.latest_battles)
                1 -> toolbar?.title = resources.getString(R.string.active_battles)
                2, 3 -> toolbar?.title = resources.getString(R.string.expired_battles)
            }
            when (checkedIndex2) {
                1 -> toolbar?.title = resources.getString(R.string.win_battles)
                2 -> toolbar?.title = resources.getString(R.string.lost_battles)
                3 -> toolbar?.title = resources.getString(R.string.draw_battles)
            }
            if (checkPicked.isChecked) {
                toolbar?.title = resources.getString(R.string.lc_picked_battles)
            }
        }

        mButtonReset.setOnClickListener {
            filterItem?.setIcon(R.drawable.ic_fi_rr_settings_sliders)
            // The defaults are saved before reloadFeed, which reads them from preferences.
            clearPreferences()
            mBottomSheetDialog!!.dismiss()
            reloadFeed()
            toolbar?.title = resources.getString(R.string.app_name)
        }

        // Checking the saved buttons runs the listeners above, which copy the saved indexes.
        val radioCheckedIndex = Helper.loadPreferences(KEY_RADIO_BUTTON, KEYSHARED_RADIO_BUTTON) ?: 0
        // A missing value falls back to the first button. An index past the group's last child
        // gives null from getChildAt, and nothing is checked then.
        val radioCheckedIndex2 = Helper.loadPreferences(KEY_RADIO2_BUTTON, KEYSHARED_RADIO2_BUTTON) ?: 0
        (radioGroup?.getChildAt(radioCheckedIndex) as RadioButton?)?.isChecked = true
        (radioGroup2?.getChildAt(radioCheckedIndex2) as RadioButton?)?.isChecked = true
    }

    /**
     * Empties the list and loads page 0 again with the filters now saved.
     */
    private fun reloadFeed() {
        battleAdapter?.clear()
        battleList?.clear()
        battleAdapter?.notifyDataSetChanged()
        scrollListener?.resetState()
        loadNewsFeedActivity(session!!.userId.toString(), false, 0)
    }

    /**
     * isLoadMore false shows the shimmer in place of the list, true only the bottom progress bar.
     * NewsFeedResponseListener appends the rows and hides the loading views.
     */
    fun loadNewsFeedActivity(uid: String, isLoadMore: Boolean, page: Int) {
        if (!isLoadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            // The list is hidden while the shimmer shows and must be made visible again by the
            // response or error listener.
            recyclerView?.visibility = View.GONE
        } else {
            pBar?.visibility = View.VISIBLE
        }

        // Both listeners get isLoadMore so they know which loading view to hide, and the error
        // listener also gets the page number.
        val strReq = NewsFeedStringRequest(this, uid, page, isLoadMore, Request.Method.POST, AppConfig.URL_BATTLES,
                NewsFeedResponseListener(this, isLoadMore), NewsFeedErrorListener(this, isLoadMore, page))
        // With caching off, each refresh or filter change goes to the server instead of returning
        // a cached answer.
        strReq.setShouldCache(false)
        strReq.setRetryPolicy(DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The tag allows the request to be cancelled by name; if getInstance() returns null, the
        // request is simply not sent and the loading views stay shown.
        AppController.getInstance()?.addToRequestQueue(strReq, "req_news_feed")
    }

    fun updateEmptyActivityLayout() {
        // Both fields are nullable vars, so nothing happens until onCreate has set them.
        if (linearNoBattles != null && battleList != null) {
            Helper.updateEmptyActivityLayout(linearNoBattles!!, battleList!!)
        }
    }

    /**
     * Restores the unfiltered feed: indexes 0, the "select country"/"select topic" labels as names
     * and the picked box unchecked.
     */
    fun clearPreferences() {
        // The keys are overwritten with default values rather than removed, so later reads find
        // the label names and position 0.
        Helper.savePreferences(KEY_RADIO_BUTTON, 0, KEYSHARED_RADIO_BUTTON)
        Helper.savePreferences(KEY_RADIO2_BUTTON, 0, KEYSHARED_RADIO2_BUTTON)
        Helper.savePrefSpinner(KEY_SPINNER_COUNTRY_NAME, 0, KEYSHARED_SPINNER_COUNTRY_NAME)
        Helper.saveSharedPreference(KEY_SPINNER_COUNTRY, defaultCountryValue, KEYSHARED_SPINNER_COUNTRY)
        Helper.savePrefSpinner(KEY_SPINNER_TOPIC, 0, KEYSHARED_SPINNER_TOPIC)
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue, KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
        Helper.savePreferences(KEY_CHECKEDBOX, 0, KEYSHARED_CHECKEDBOX)
    }

    /**
     * Writes the user's chat entry, users/{userUid}, which the chat screens read for the name, id
     * and picture of each conversation partner.
     */
    fun setUserInChatFirestore() {
        // A LinkedHashMap keeps the field order; a null session value is stored as a null field.
        val userData = LinkedHashMap<String, String?>()
        userData["fullName"] = session?.fullName
        userData["id"] = session?.userId.toString()
        userData["profileImage"] = session?.userImg
        // set replaces the whole document with these three fields each time the home screen is
        // created.
        FirebaseFirestore.getInstance().collection(ChatRoomActivity.User_COLLECTION_KEY)
                .document(session?.userUid.toString())
                .set(userData)
                .addOnSuccessListener(AddSuccessListener)
                .addOnFailureListener(AddFailureListener())
    }

    /**
     * Starts a flexible Play update when one is available; UpdateStateListener offers the restart
     * once it has been downloaded.
     */
    private fun checkForAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // The listener is registered before appUpdateInfo is asked for, so the state events of a
        // download started below reach it.
        updateStateListener = UpdateStateListener(this, appUpdateManager!!)
        appUpdateManager!!.registerListener(updateStateListener!!)
        appUpdateManager!!.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    // The flow is started from this activity with REQUEST_APP_UPDATE as its
                    // request code.
                    appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, REQUEST_APP_UPDATE)
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        const val TAG = "MainActivity"
        private const val REQUEST_APP_UPDATE = 11

        // Keys read by NewsFeedStringRequest and by the spinner restores of
        // utilities/TopicsResponseListener and CountriesResponseListener.
        private const val KEY_RADIO_BUTTON = "KEY_RADIO_BUTTON_MAIN"
        private const val KEYSHARED_RADIO_BUTTON = "KEYSHARED_RADIO_BUTTON_MAIN"
        private const val KEY_RADIO2_BUTTON = "KEY_RADIO2_BUTTON_MAIN"
        private const val KEYSHARED_RADIO2_BUTTON = "KEYSHARED_RADIO2_BUTTON_MAIN"
        /**
         * Despite its name, this key stores the country spinner's position, while
         * KEY_SPINNER_COUNTRY stores the country name. For topics, KEY_SPINNER_TOPIC holds the
         * position and KEY_SAVED_SPINNER_TOPIC_NAME the name.
         */
        private const val KEY_SPINNER_COUNTRY_NAME = "KEY_SPINNER_COUNTRY_NAME_MAIN"
        private const val KEYSHARED_SPINNER_COUNTRY_NAME = "KEYSHARED_SPINNER_COUNTRY_NAME_MAIN"
        private const val KEY_SPINNER_COUNTRY = "KEY_SPINNER_COUNTRY_MAIN"
        private const val KEYSHARED_SPINNER_COUNTRY = "KEYSHARED_SPINNER_COUNTRY_MAIN"
        private const val KEY_SPINNER_TOPIC = "KEY_SPINNER_TOPIC_MAIN"
        private const val KEYSHARED_SPINNER_TOPIC = "KEYSHARED_SPINNER_TOPIC_MAIN"
        private const val KEY_SAVED_SPINNER_TOPIC_NAME = "KEY_SAVED_SPINNER_TOPIC_NAME_MAIN"
        private const val KEYSHARED_SAVED_SPINNER_TOPIC_NAME = "KEYSHARED_SAVED_SPINNER_TOPIC_NAME_MAIN"
        /**
         * Holds 1 when only picked battles are shown and 0 otherwise.
         */
        private const val KEY_CHECKEDBOX = "KEY_CHECKEDBOX_MAIN"
        private const val KEYSHARED_CHECKEDBOX = "KEYSHARED_CHECKEDBOX_MAIN"
    }
}
