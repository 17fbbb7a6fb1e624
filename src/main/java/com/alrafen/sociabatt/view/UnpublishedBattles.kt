/*
 * Shows the session user's battles in a paged RecyclerView, requested by POST to
 * AppConfig.URL_BATTLES with post_type read_unpublished_battles. Every fetch goes through
 * loadUnpublishedBattles. A first load (at startup, on pull-to-refresh, or on filter Apply or
 * Reset) shows a shimmer placeholder. Endless scrolling sends later page numbers and shows a
 * progress bar instead, and each parsed row is appended to battleList before the adapter is
 * notified. A bottom-sheet filter with two radio groups and two spinners saves its choices to
 * preferences through Helper, and getParams reads them back whenever a request body is built, so
 * the preferences are the only path between filter and request. Leaving the screen by Up or Back
 * resets those preferences and starts MainActivity.
 */
package com.alrafen.sociabatt.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UnpublishedBattles : BaseActivity() {

    /**
     * Endless-scroll listener built in onCreate. Filter Apply and Reset remove every scroll
     * listener from the RecyclerView, then call resetState on this one and re-add it, so paging
     * starts over for the new result set.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Filter menu item kept so Apply and Reset can swap its icon between the coloured and the
     * plain version. It stays null until onCreateOptionsMenu runs.
     */
    var filterItem: MenuItem? = null
    private var radioGroup: RadioGroup? = null
    private var radioGroup2: RadioGroup? = null
    private var spTopics: Spinner? = null
    private var spCountries: Spinner? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Position of the checked child in the time radio group, kept current by its change listener
     * and saved on Apply. In the title mapping, 0, 1, 2 and 3 pick latest, active, expired and
     * expired.
     */
    private var checkedIndex = 0
    /**
     * Position of the checked child in the result radio group. On Apply, 1, 2 and 3 replace the
     * title with win, lost and draw, while 0 keeps the title chosen from checkedIndex.
     */
    private var checkedIndex2 = 0
    /**
     * Rows bound to the adapter. A first load after clearing appends page 0, and load-more appends
     * later pages after the existing rows. An empty list after a response shows the not-found
     * layout.
     */
    private var battleList: MutableList<Battle>? = null
    private var session: SessionManager? = null
    private var adapter: BattlesListAdapter? = null
    private var recyclerView: RecyclerView? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearLayoutShimmer: ConstraintLayout? = null
    private var mLinearNotFoundBattle: ConstraintLayout? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var pBar: ProgressBar? = null
    /**
     * Saved language preference, read with the default "dv". Together with languageD it decides
     * which country column each parsed row uses.
     */
    private var language: String? = null
    /**
     * Device language from Helper, consulted only while the saved preference is "dv" or
     * "lanDevice".
     */
    private var languageD: String? = null
    /**
     * Scratch value, overwritten for each parsed row just before that row's Battle is built.
     */
    var countryName: String? = null
    /**
     * Placeholder label that is also the default for the saved topic name, so a request with no
     * topic chosen sends this label text as topic; defaultCountryValue plays the same role for
     * country.
     */
    var defaultTopicValue: String? = null
    private var defaultCountryValue: String? = null

    /**
     * Order matters here. setupView assigns the view fields before they are configured, session
     * exists before the adapter receives it with !!, and the first request for page 0 is queued
     * only after the list, adapter and listeners are in place.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unpublished_battles)
        setupActionBar()
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.deviceLanguage
        defaultTopicValue = resources.getString(R.string.lbl_select_topic)
        defaultCountryValue = resources.getString(R.string.lbl_select_country)

        setupView()

        session = SessionManager(applicationContext)

        battleList = ArrayList()
        // The adapter is built over battleList. The loader appends to that list and then calls
        // notifyDataSetChanged.
        adapter = BattlesListAdapter(this, session!!, battleList as ArrayList<Battle>)

        val mLayoutManager : LinearLayoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter

        // Add Switch Button Pull to refresh
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            // Pull-to-refresh queues a page-0 request, then clears the list and resets paging.
            // Volley delivers the response later on the main thread, so the clear runs before the
            // new rows arrive and the list is replaced rather than duplicated. Setting
            // isRefreshing to false hides the spinner at once instead of waiting for data.
            override fun onRefresh() {
                loadUnpublishedBattles(false, 0)
                if (swipeContainer != null) {
                    if ( swipeContainer!!.isRefreshing ) {
                        battleList?.clear()
                        Log.d("zee", "page in swipe : " + (battleList as ArrayList<Battle>).size)
                        swipeContainer!!.isRefreshing = false
                        if (scrollListener != null) {
                            scrollListener!!.resetState()
                        }
                    }
                }
            }
        })

        // Start Add load more data
        scrollListener =  object: EndlessRecyclerViewScrollListener(mLayoutManager) {
            // The received page is raised by one before use. For example, a received 1 becomes 2
            // and requests page 2, while a received 0 becomes 1 and fails the page > 1 test, so no
            // request is sent. Page 1 is never requested from here, and the first load asks for
            // page 0.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                var page = page
                Log.d("zee", "page before : " + page  )
                page += 1
                Log.d("zee", "page after : " +  page)
                if ( page > 1 ) {
                    // this helps avoid triggering when the view is initialized
                    loadUnpublishedBattles(true, page)
                }

            }
        }
        recyclerView?.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
        // End Add load more data

        // Read Unpublished Battles From Server
        loadUnpublishedBattles(false, 0)
        adapter!!.notifyDataSetChanged()

    }

    /**
     * Sets the screen title and shows the Up arrow; nothing happens if there is no support action
     * bar.
     */
    private fun setupActionBar(){
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.title = applicationContext.resources.getString(R.string.lbl_item_unpublishedbattles)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Up resets the saved filters, opens MainActivity and finishes this activity, so the next
     * visit starts unfiltered. Returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        clearPreferences()
        startActivity(Intent(this, MainActivity::class.java))
        this.finish()
        return true
    }

    /**
     * A new bottom sheet with new spinners and radio groups is inflated on every tap of the filter
     * item. Any other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_filter -> {

                mBottomSheetDialog = BottomSheetDialog(this)
                val sheetView: View = layoutInflater.inflate(R.layout.item_filter_bottom_sheet, null)
                mBottomSheetDialog!!.setContentView(sheetView)
                mBottomSheetDialog!!.show()

                // Init All Countries
                spCountries = sheetView.findViewById(R.id.bs_list_country)
                Helper.getAllCountries(spCountries!!, this)

                //  Init All Topics
                spTopics = sheetView.findViewById(R.id.bs_list_topic)
                Helper.getAllTopics(spTopics!!, this, false)

                val buttonApply: Button = sheetView.findViewById(R.id.bs_button_apply)
                val buttonReset: Button = sheetView.findViewById(R.id.bs_button_reset)

                radioGroup = sheetView.findViewById(R.id.bs_radio_group)
                radioGroup2 = sheetView.findViewById(R.id.bs_radio_group2)

                // Time Controller
                radioGroup?.setOnCheckedChangeListener { group, checkedId ->
                    val radioButton: RadioButton = radioGroup!!.findViewById(checkedId)
                    // Maps the checked view id to its position among the group's children. That
                    // position, not the id, is what gets saved and later sent as time.
                    checkedIndex = radioGroup!!.indexOfChild(radioButton)
                }

                // Result Battle
                radioGroup2?.setOnCheckedChangeListener { group, checkedId ->
                    val radioButton: RadioButton = radioGroup2!!.findViewById(checkedId)
                    // Same mapping for the result group; the position is later sent as
                    // result_battles.
                    checkedIndex2 = radioGroup2!!.indexOfChild(radioButton)
                }

                // Apply saves all four choices, logs them, clears the list, restarts paging and
                // fetches page 0. getParams reads the values saved here, so the saves must come
                // before loadUnpublishedBattles.
                buttonApply.setOnClickListener {

                    filterItem?.setIcon(R.drawable.colored_round_tune_white_24)

                    Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, checkedIndex, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                    Helper.savePreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, checkedIndex2, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                    // By what the code stores, KEY_SAVED_SPINNER_COUNTRY holds the country spinner
                    // position and KEY_SAVED_SPINNER_COUNTRY_INDEX holds the country text. The
                    // text is written only when a country item is selected.
                    Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, spCountries!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_COUNTRY)
                    if (spCountries!!.selectedItem != null ) {
                        Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, spCountries!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX)
                    }

                    // The topic position goes under KEY_SAVED_SPINNER_TOPIC_INDEX and the topic
                    // text under KEY_SAVED_SPINNER_TOPIC_NAME.
                    Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, spTopics!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                    if (spTopics!!.selectedItem != null ) {
                        Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, spTopics!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
                    }

                    mBottomSheetDialog!!.dismiss()

                    // Firebase Analyze
                    val bundle = Bundle()
                    bundle.putString("battle_case", checkedIndex.toString())
                    bundle.putString("battle_case2", checkedIndex2.toString())
                    // The analytics event records the country by its text but the topic by its
                    // spinner position.
                    bundle.putString("country_case", spCountries!!.selectedItem.toString())
                    bundle.putString("topic_case", spTopics!!.selectedItemPosition.toString())
                    Helper.setFirebaseLogEvent("battle_filter", bundle)

                    adapter?.clear()
                    battleList!!.clear()
                    // Removes every scroll listener on the RecyclerView, not only the endless one.
                    // The endless listener is then reset and re-added so its page counting
                    // restarts.
                    recyclerView?.clearOnScrollListeners()
                    recyclerView?.clearOnChildAttachStateChangeListeners()
                    scrollListener?.resetState()
                    scrollListener?.let { recyclerView?.addOnScrollListener(it) }
                    adapter?.notifyDataSetChanged()

                    loadUnpublishedBattles(false, 0)
                    adapter?.notifyDataSetChanged()

                    val actionBar: ActionBar? = supportActionBar
                    if (actionBar != null) {
                        // The title follows checkedIndex first, and a non-zero checkedIndex2 then
                        // overrides it. For example, time 1 with result 2 ends on lost_battles,
                        // while time 2 with result 0 ends on expired_battles.
                        when (checkedIndex) {
                            0 -> actionBar.title = applicationContext.resources.getString(R.string.latest_battles)
                            1 -> actionBar.title = applicationContext.resources.getString(R.string.active_battles)
                            2 -> actionBar.title = applicationContext.resources.getString(R.string.expired_battles)
                            3 -> actionBar.title = applicationContext.resources.getString(R.string.expired_battles)
                        }

                        when (checkedIndex2) {
                            1 -> actionBar.title = applicationContext.resources.getString(R.string.win_battles)
                            2 -> actionBar.title = applicationContext.resources.getString(R.string.lost_battles)
                            3 -> actionBar.title = applicationContext.resources.getString(R.string.draw_battles)
                        }
                    }

                }

                // Reset restores the plain icon and writes the defaults through clearPreferences
                // before the page-0 fetch, so getParams sends unfiltered values. It then restores
                // the screen's own title.
                buttonReset.setOnClickListener {

                    filterItem?.setIcon(R.drawable.ic_fi_rr_settings_sliders)

                    clearPreferences()

                    mBottomSheetDialog!!.dismiss()

                    adapter?.clear()
                    battleList!!.clear()

                    recyclerView?.clearOnScrollListeners()
                    recyclerView?.clearOnChildAttachStateChangeListeners()
                    scrollListener?.resetState()
                    scrollListener?.let { recyclerView?.addOnScrollListener(it) }

                    loadUnpublishedBattles(false, 0)
                    adapter?.notifyDataSetChanged()

                    val actionBar: ActionBar? = supportActionBar
                    if (actionBar != null) {
                        actionBar.title = applicationContext.resources.getString(R.string.lbl_item_unpublishedbattles)
                    }

                }

                // Set Active Button for Radio Save
                val savedRadioIndex: Int? = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                val savedRadioIndex2: Int? = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                // Restores the saved choices in the new sheet. Both change listeners are already
                // attached, so checking these buttons also sets checkedIndex and checkedIndex2 to
                // the saved values, and Apply without touching the radios keeps them. Each saved
                // index must be non-null and a valid child position, or the !! or the cast throws.
                val radioButton: RadioButton = radioGroup!!.getChildAt(savedRadioIndex!!) as RadioButton
                radioButton.isChecked = true

                val radioButton2: RadioButton = radioGroup2!!.getChildAt(savedRadioIndex2!!) as RadioButton
                radioButton2.isChecked = true

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Add filter menu to current view
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.latest_battle_menu, menu)
        filterItem = menu.findItem(R.id.action_filter)
        if (filterItem != null) {
            // Returning false lets the click continue to onOptionsItemSelected, where the filter
            // sheet is built.
            filterItem!!.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    return false
                }
            })
        }
        return true
    }

    // Read Unpublished Battles From Server
    fun loadUnpublishedBattles(isLoadMore: Boolean, page_number: Int) {

        // A first load turns the shimmer on and hides the list until the response or error
        // arrives. A load-more only shows the bottom progress bar, so the rows already loaded stay
        // visible.
        if (! isLoadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            pBar?.visibility = View.VISIBLE
        }

        // The request captures isLoadMore and page_number, and the Snackbar retry reuses exactly
        // that pair.
        val strReqBattles: StringRequest = object : StringRequest(
            Method.POST, AppConfig.URL_BATTLES,
            Response.Listener { response ->
                if (! isLoadMore) {
                    // After a successful first load the shimmer stays for
                    // AppConfig.SHIMMER_LOAD_TIME milliseconds before the list is revealed. Rows
                    // are parsed and bound immediately; only the reveal is delayed.
                    val handler = Handler()
                    handler.postDelayed({
                        linearLayoutShimmer?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                        mShimmerViewContainer?.stopShimmer()
                    }, AppConfig.SHIMMER_LOAD_TIME.toLong())
                } else {
                    pBar?.visibility = View.GONE
                }

                try {
                    val jObj = JSONObject(response)
                    // The body must be a JSON object with a boolean "error". A malformed body or a
                    // missing key throws JSONException, which is caught below.
                    val error: Boolean = jObj.getBoolean("error")

                    // Check for error node in json
                    if (! error) {
                        // battle array
                        val battlesArray: JSONArray = jObj.getJSONArray("battles")
                        // Each element must carry every key read below, because getString and
                        // getInt throw on a missing key. A throw ends the page, but rows appended
                        // before it stay in the list.
                        for (i in 0 until battlesArray.length() ) {
                            val battleObj: JSONObject = battlesArray.getJSONObject(i)

                            var current_vote = "0"
                            var userPick = 0
                            // currentUserPick "1" gives current_vote "1" and "2" gives "2", and
                            // both set userPick to 1. Any other value keeps "0" and 0.
                            if (battleObj.getString("currentUserPick") == "1" ) {
                                current_vote = "1"
                                userPick = 1
                            }

                            if (battleObj.getString("currentUserPick") == "2" ) {
                                current_vote = "2"
                                userPick = 1
                            }

                            var avatarLink = ""
                            // Example: userId 7, userUniqueId "u9" and avatarLink "a.png" give
                            // URL_PATH_USER + "7_u9/7_a.png". An empty avatarLink leaves the link
                            // empty.
                            if (battleObj.getString("avatarLink") != "") {
                                avatarLink = AppConfig.URL_PATH_USER + battleObj.getInt("userId") + "_" +
                                        battleObj.getString("userUniqueId")+"/" + battleObj.getInt("userId") + "_" +
                                        battleObj.getString("avatarLink")
                            }

                            // Helper turns a side's vote count and the total votes_count into that
                            // side's percentage; both are passed as strings.
                            val percentage_side_one = Helper.getPercentageValues(
                                battleObj.getString("vote_sideone_count"),
                                battleObj.getString("votes_count")
                            )

                            val percentage_side_two = Helper.getPercentageValues(
                                battleObj.getString("vote_sidetwo_count"),
                                battleObj.getString("votes_count")
                            )

                            val pickValue =  battleObj.getString("pickValue")
                            // Only a favorite value of exactly 1 counts as true.
                            val favorite: Boolean = battleObj.getInt("favorite") == 1

                            // ------ handle beteen languages
                            if (languageD == "fr" && (language == "dv" || language == "lanDevice")) {
                                countryName = battleObj.getString("country_fr")
                            } else if (languageD == "ar" && (language == "dv" || language == "lanDevice")) {
                                countryName = battleObj.getString("country_ar")
                            } else if (language == "fr") {
                                countryName = battleObj.getString("country_fr")
                            } else if (language == "ar") {
                                countryName = battleObj.getString("country_ar")
                            } else {
                                countryName = battleObj.getString("country")
                            }

                            // An empty localized name falls back to the default country column.
                            if ( countryName == "") {
                                countryName = battleObj.getString("country")
                            }

                            // Full name is first_name and last_name joined by one space; the
                            // literal 2 is passed as is.
                            val item = Battle(
                                battleObj.getInt("battleId"),
                                battleObj.getString("battleUid"),
                                battleObj.getInt("userId"),
                                battleObj.getString("userUniqueId"),
                                battleObj.getString("first_name") + " " + battleObj.getString("last_name"),
                                avatarLink,
                                battleObj.getString("title"),
                                countryName,
                                battleObj.getString("creation_date"),
                                battleObj.getString("date_after_extend"),
                                battleObj.getString("end_date"),
                                battleObj.getString("first_statement"),
                                battleObj.getString("second_statement"),
                                battleObj.getString("first_image"),
                                battleObj.getString("second_image"),
                                battleObj.getInt("votes_count"),
                                battleObj.getInt("replies_count"),
                                favorite,
                                2,
                                battleObj.getString("topicName"),
                                battleObj.getString("topicImg"),
                                battleObj.getString("topicId"),
                                current_vote,
                                userPick,
                                percentage_side_one,
                                percentage_side_two,
                                battleObj.getString("vote_sideone_count"),
                                battleObj.getString("vote_sidetwo_count"),
                                battleObj.getString("battles_permission_id"),
                                battleObj.getString("perm_name"),
                                battleObj.getString("type"),
                                pickValue,
                                battleObj.getString("lifeTime")
                            )
                            // Appending to the end keeps load-more pages after the rows already
                            // shown.
                            battleList!!.add(item)

                        }
                    } else {
                        // When the server reports an error during load-more, a toast is shown. On
                        // a first load no message appears, and only the empty layout reflects the
                        // result.
                        if (isLoadMore) {
                            // no more battles to load
                            Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_no_battles_load), Toast.LENGTH_LONG)
                        }
                    }

                    // The empty layout is toggled by the list size, then the adapter is refreshed.
                    updateEmptyActivityLayout()

                    adapter?.notifyDataSetChanged()

                } catch (e: JSONException) {
                    // A parse failure still toggles the empty layout and refreshes the adapter, so
                    // the rows parsed before the failure are shown.
                    e.printStackTrace()
                    updateEmptyActivityLayout()
                    adapter?.notifyDataSetChanged()
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, " Error: " + error.message)
                // On a network error the loaders are hidden at once, without the shimmer delay
                // used on success.
                if (! isLoadMore) {
                    linearLayoutShimmer?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                    mShimmerViewContainer?.stopShimmer()
                } else {
                    pBar?.visibility = View.GONE
                }

                val errorMsg = Helper.volleyHandlerErrors(error)
                // The Snackbar's retry action calls this method again with the same isLoadMore and
                // page_number.
                Helper.showSnackBar(this, errorMsg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { loadUnpublishedBattles(isLoadMore, page_number) })
            }) {

            // Posting parameters to battles url
            override fun getParams(): Map<String, String> {

                // load spinner country values
                val spinner_saved_country_name : Int? = Helper.loadPreferences(KEY_SAVED_SPINNER_COUNTRY, KEYSHARED_SAVED_SPINNER_COUNTRY)
                // getParams runs when Volley builds the body, so it always reads the filter values
                // saved most recently by Apply or Reset.
                val spinner_saved_country : String? = Helper.loadSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)

                // load spinner topic values
                val spinner_saved_topic : Int? = Helper.loadPreferences(KEY_SAVED_SPINNER_TOPIC_INDEX, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                val spinner_saved_topic_name : String? = Helper.loadSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, KEYSHARED_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue)
                val savedRadioIndex: Int? = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                val savedRadioIndex2: Int? = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_unpublished_battles"
                params["page"] = page_number.toString()
                // uid needs session, which onCreate sets. Topic name, topic position, country name
                // and country position must all be non-null, or !! throws. time and result_battles
                // call toString on Int?, so a null is sent as the text "null".
                params["uid"] = session!!.getUserId().toString()
                params["topic"] = spinner_saved_topic_name!!
                params["topic_pos"] = spinner_saved_topic!!.toString()
                params["country"] = spinner_saved_country!!
                params["country_pos"] = spinner_saved_country_name!!.toString()
                params["time"] = savedRadioIndex.toString()
                params["result_battles"] = savedRadioIndex2.toString()
                return params
            }
        }
        // Disable Cache
        strReqBattles.setShouldCache(false)
        // Caching is disabled so each page is fetched fresh. The retry policy passes an initial
        // timeout of 0 ms, 1 retry and a backoff multiplier of 1.0.
        strReqBattles.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // Queued under the tag req_unpublished_battles. If getInstance returns null, the ?. skips
        // the call and no request is sent.
        AppController.getInstance()?.addToRequestQueue(strReqBattles, "req_unpublished_battles")
    }

    /**
     * Back also clears the saved filters and opens MainActivity, matching Up.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clearPreferences()
        startActivity(Intent(this, MainActivity::class.java))
        this.finish()
    }

    /**
     * The not-found layout is visible only when battleList is empty; it is called after every
     * parsed or failed-to-parse response.
     */
    fun updateEmptyActivityLayout() {
        mLinearNotFoundBattle?.visibility = View.GONE
        if (battleList!!.size == 0) {
            mLinearNotFoundBattle?.visibility = View.VISIBLE
        } else {
            mLinearNotFoundBattle?.visibility = View.GONE
        }
    }

    /**
     * Writes the defaults: both radio indices 0, both spinner positions 0, and the topic and
     * country names set to the placeholder labels. These match what the filter sheet and getParams
     * fall back to.
     */
    private fun clearPreferences() {
        Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, 0, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
        Helper.savePreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, 0, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, 0, KEYSHARED_SAVED_SPINNER_COUNTRY)
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX)
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, 0, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue, KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
    }

    /**
     * Binds the view fields. This must run before onCreate configures them, or the ?. calls there
     * do nothing.
     */
    private fun setupView() {
        recyclerView = findViewById(R.id.latest_battles_view)
        mLinearNotFoundBattle = findViewById(R.id.linear_nolatest_battles)
        swipeContainer = findViewById(R.id.swipeContainer)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        pBar = findViewById(R.id.progressBar)
    }

    companion object {
        private const val TAG: String = "UnpublishedBattles"
        /**
         * Each KEY_ constant is passed together with its KEYSHARED_ partner to Helper when a value
         * is saved or loaded, and all of them end in _UNPUBLISHED.
         */
        private const val KEY_SAVED_RADIO_BUTTON_INDEX: String = "SAVED_RADIO_BUTTON_INDEX_UNPUBLISHED"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX: String = "SAVEDSHARED_RADIO_BUTTON_INDEX_UNPUBLISHED"
        private const val KEY_SAVED_RADIO2_BUTTON_INDEX: String = "SAVED_RADIO2_BUTTON_INDEX_UNPUBLISHED"
        private const val KEYSHARED_SAVED_RADIO2_BUTTON_INDEX: String = "SAVEDSHARED_RADIO2_BUTTON_INDEX_UNPUBLISHED"
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX: String = "KEY_SPINNER_COUNTRY_INDEX_UNPUBLISHED"
        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX: String = "KEYSHARED_SPINNER_COUNTRY_INDEX_UNPUBLISHED"
        /**
         * Despite its name, this key holds the country spinner position, not the country name.
         */
        const val KEY_SAVED_SPINNER_COUNTRY: String = "KEY_SPINNER_COUNTRY_NAME_UNPUBLISHED"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY: String = "KEYSHARED_SPINNER_COUNTRY_NAME_UNPUBLISHED"
        const val KEY_SAVED_SPINNER_TOPIC_NAME: String = "KEY_SAVED_SPINNER_TOPIC_NAME_UNPUBLISHED"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_NAME: String = "KEYSHARED_SAVED_SPINNER_TOPIC_NAME_UNPUBLISHED"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX: String = "KEY_SPINNER_TOPIC_INDEX_UNPUBLISHED"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX: String = "KEYSHARED_SPINNER_TOPIC_INDEX_UNPUBLISHED"
        const val defaultValue: Int = 0
    }
}
