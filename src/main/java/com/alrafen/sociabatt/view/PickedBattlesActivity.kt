/*
 * Shows a paged list of battles the current user has picked, fetched by HTTP POST, with a
 * bottom-sheet filter for country, topic, level and result side. onCreate wires the RecyclerView,
 * adapter and an endless-scroll listener, then requests page 0; each response parses JSON into
 * Battle objects appended to battleList, which is the list handed to the adapter. Filter choices
 * are written to preferences by the sheet's Apply and Reset buttons and read back in getParams
 * when each request is built, so a reload after saving picks up the new filter. Leaving the screen
 * resets every filter value to its default.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.drawee.generic.RoundingParams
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

import org.json.JSONException
import org.json.JSONObject

class PickedBattlesActivity : BaseActivity() {
    private var spCountries: Spinner? = null
    private var spTopics: Spinner? = null
    internal var adapter: BattlesListAdapter? = null
    /**
     * Holds every loaded battle across pages; it is cleared only by the filter Apply and Reset
     * buttons, and the empty view depends on its size.
     */
    internal var battleList = mutableListOf<Battle>()
    internal var recyclerView: RecyclerView? = null
    internal var pBar: ProgressBar? = null
    internal lateinit var session: SessionManager
    var battle = Battle()
    internal var linearLayoutShimmer: ConstraintLayout? = null

    private var radioGroup: RadioGroup? = null
    private var radioGroup2: RadioGroup? = null
    var filterItem: MenuItem? = null

    private var mLinearNotFoundBattle: ConstraintLayout? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    internal lateinit var language: String
    internal lateinit var languageD: String
    /**
     * Child position, not view id, of the checked button in the level radio group; it feeds the
     * "time" parameter through preferences and picks the action bar title.
     */
    private var checkedIndex: Int = 0
    /**
     * Child position of the checked button in the side radio group; the values 1 to 3 pick the
     * win, lost or draw title.
     */
    private var checkedIndex2: Int = 0
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Resource labels used as the stored topic and country names when no filter is chosen; set in
     * onCreate before the first request reads them.
     */
    var defaultTopicValue: String? = null
    var defaultCountryValue: String? = null

    /**
     * Every stored filter value is addressed by a key plus a second name, always passed to Helper
     * together. Go by use, not by name: KEY_SAVED_SPINNER_COUNTRY holds the country spinner
     * position, while KEY_SAVED_SPINNER_COUNTRY_INDEX holds the country name.
     */
    companion object {
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_PICKED"
        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_PICKED"
        const val KEY_SAVED_SPINNER_COUNTRY = "KEY_SPINNER_COUNTRY_NAME_PICKED"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY = "KEYSHARED_SPINNER_COUNTRY_NAME_PICKED"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX_PICKED"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_PICKED"
        const val KEY_SAVED_SPINNER_TOPIC_NAME = "KEY_SAVED_SPINNER_TOPIC_NAME_PICKED"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_NAME = "KEYSHARED_SAVED_SPINNER_TOPIC_NAME_PICKED"
        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_PICKED"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_PICKED"
        private const val KEY_SAVED_RADIO2_BUTTON_INDEX = "SAVED_RADIO2_BUTTON_INDEX_PICKED"
        private const val KEYSHARED_SAVED_RADIO2_BUTTON_INDEX = "SAVEDSHARED_RADIO2_BUTTON_INDEX_PICKED"

        /**
         * Position written for every radio group and spinner when filters are cleared, which
         * selects the first item.
         */
        const val defaultValue = 0
        private const val TAG = "PickedBattlesActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picked_battles)
        setupActionBar()

        //load language
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")!!
        languageD = Helper.getDeviceLanguage()

        defaultTopicValue = resources.getString(R.string.lbl_select_topic)
        defaultCountryValue = resources.getString(R.string.lbl_select_country)

        session = SessionManager(applicationContext)
        // Reassigned before the adapter is built, so the adapter receives this list instance and
        // not the one from the field initializer.
        battleList = mutableListOf()

        // pass context and data to the custom adapter
        adapter = BattlesListAdapter(this, session, battleList as ArrayList<Battle>)

        mShimmerViewContainer = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout?
        mLinearNotFoundBattle = findViewById<View>(R.id.linear_nolatest_battles) as ConstraintLayout?
        linearLayoutShimmer = findViewById<View>(R.id.linear_shimmer_view_container) as ConstraintLayout?
        pBar = findViewById<View>(R.id.progressBar) as ProgressBar?

        val mLayoutManager = LinearLayoutManager(this)

        recyclerView = findViewById<View>(R.id.picked_battles_recycleView) as RecyclerView?
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            // Example: a page of 0 gives offset 1 and no request; a page of 1 gives offset 2,
            // which is requested in load-more mode. Page 0 is always requested by onCreate, not by
            // this listener.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Fetching more battles when the scroll reaches bottom
                val offset = page + 1
                if (offset > 1)
                    loadMyPickedBattles(offset, true)
            }
        }
        // The listener is kept in a field so the filter buttons can call resetState on it when the
        // list is rebuilt.
        recyclerView?.addOnScrollListener(scrollListener!!)

        // fetching battles by making http call
        loadMyPickedBattles(0, false)
        // The request is asynchronous, so the list is still empty here; the response handler
        // notifies again once rows are added.
        adapter?.notifyDataSetChanged()

    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Method used to fetch data from the server
     * Paginated picked battles
     */
    internal fun loadMyPickedBattles(pageNum: Int, isLoadMore: Boolean) {
        // A first or reloaded page hides the list behind the shimmer placeholder; a further page
        // keeps the list visible and shows only the bottom progress bar.
        if (!isLoadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            pBar?.visibility = View.VISIBLE
        }
        // Tag used to cancel the request
        var tag_string_req = "req_picked_battles"

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener { response ->
            if (!isLoadMore) {
                // Rows are added right away, but the list only becomes visible after
                // SHIMMER_LOAD_TIME, so the placeholder stays on screen for at least that long
                // after the response arrives.
                Handler().postDelayed({
                    linearLayoutShimmer?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                    mShimmerViewContainer?.stopShimmer()
                }, AppConfig.SHIMMER_LOAD_TIME)
            } else {
                pBar?.visibility = View.GONE
            }

            // getString and getInt throw JSONException on a missing key, so one bad entry stops
            // the loop. Rows already added stay in battleList, but the empty view and the adapter
            // notify below are skipped.
            try {
                val jObj = JSONObject(response)
                // check for error node in json
                if (!jObj.getBoolean("error")) {

                    val jsonArray = jObj.getJSONArray("battles")
                    val roundingParams2 = RoundingParams.fromCornersRadius(5f)
                    roundingParams2.setRoundAsCircle(true)

                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        var avatarLink = ""
                        // Example: userId 7, userUniqueId "abc" and avatarLink "p.jpg" give
                        // URL_PATH_USER + "7_abc/7_p.jpg". An empty avatarLink leaves the link
                        // empty.
                        if (obj.getString("avatarLink") != "")
                            avatarLink = AppConfig.URL_PATH_USER + obj.getInt("userId") + "_" + obj.getString("userUniqueId") + "/" + obj.getInt("userId") + "_" + obj.getString("avatarLink")

                        // currentUserPick "1" or "2" marks the battle as picked (showCheckedItem
                        // 1) and records the side in mShowCheckedItem; any other value leaves 0
                        // and "0".
                        var showCheckedItem: Int = 0
                        var mShowCheckedItem = "0"
                        if (obj.getString("currentUserPick") == "1")
                        {
                            showCheckedItem = 1
                            mShowCheckedItem = "1"
                        }
                        if (obj.getString("currentUserPick") == "2")
                        {
                            showCheckedItem = 1
                            mShowCheckedItem = "2"
                        }
                        // Each side's percentage is derived by Helper from that side's vote count
                        // and the total votes_count.
                        val sideOnePercentage: String = Helper.getPercentageValues(obj.getString("vote_sideone_count"), obj.getString("votes_count"))

                        val sideTwoPercentage: String = Helper.getPercentageValues(obj.getString("vote_sidetwo_count"), obj.getString("votes_count"))
                        val pickValue : String = obj.getString("pickValue")

                        // Only the exact integer 1 counts as a favorite.
                        val favorite = obj.getInt("favorite") == 1
                        var country: String
                        // App language "dv" or "lanDevice" means follow the device language, so
                        // French or Arabic devices get the localized name. Otherwise an explicit
                        // "fr" or "ar" app language wins, and anything else uses the base field.
                        // Example: device "en" with app language "ar" falls through to country_ar.
                        if (languageD == "fr" && (language == "dv" || language == "lanDevice"))
                            country = obj.getString("country_fr")
                        else if(languageD == "ar" && (language == "dv" || language == "lanDevice"))
                            country = obj.getString("country_ar")
                        else if(language =="fr")
                            country = obj.getString("country_fr")
                        else if (language == "ar")
                            country= obj.getString("country_ar")
                        else
                            country = obj.getString("country")
                        // An empty localized name falls back to the base country field.
                        if (country == "")
                            country = obj.getString("country")

                        battleList.add(
                                Battle(obj.getInt("battleId"),
                                        obj.getString("battleUid"),
                                        obj.getInt("userId"),
                                        obj.getString("userUniqueId"),
                                        obj.getString("first_name") + " " + obj.getString("last_name"),
                                        avatarLink,
                                        obj.getString("title"),
                                        country,
                                        obj.getString("creation_date"),
                                        obj.getString("date_after_extend"),
                                        obj.getString("end_date"),
                                        obj.getString("first_statement"),
                                        obj.getString("second_statement"),
                                        obj.getString("first_image"),
                                        obj.getString("second_image"),
                                        obj.getInt("votes_count"),
                                        obj.getInt("replies_count"),
                                        favorite,
                                        obj.getInt("status"),
                                        obj.getString("topicName"),
                                        obj.getString("topicImg"),
                                        obj.getString("topicId"),
                                        mShowCheckedItem,
                                        showCheckedItem,
                                        sideOnePercentage,
                                        sideTwoPercentage,
                                        obj.getString("vote_sideone_count"),
                                        obj.getString("vote_sidetwo_count"),
                                        obj.getString("battles_permission_id"),
                                        obj.getString("perm_name"),
                                        obj.getString("type"),
                                        pickValue,
                                        obj.getString("lifeTime")
                                )
                        )

                    }

                }

                // Runs after every successful parse, including load-more pages, so the not-found
                // view stays hidden once any row exists.
                updateEmptyActivityLayout()
                adapter?.notifyDataSetChanged()

            } catch (e: JSONException) {
                e.printStackTrace()
            }


        }, Response.ErrorListener { error ->
            val message = Helper.volleyHandlerErrors(error)
            // Retry repeats the failed page in the same mode it was first requested.
            Helper.showSnackBar(this@PickedBattlesActivity, message, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                // Retry repeats the same page in the same mode, so a failed first load shows the
                // shimmer again, while a failed further page shows only the progress bar.
                loadMyPickedBattles(pageNum, isLoadMore)
            })
        }) {
            /**
             * Passing the request parameters
             */
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {

                //  1 Get Saved Spinner#1 Countries POSITION from MemoryPreferences
                val savedSpCountry = Helper.loadPreferences(KEY_SAVED_SPINNER_COUNTRY, KEYSHARED_SAVED_SPINNER_COUNTRY)
                //  2  Get the Saved Country name
                val savedCountryName = Helper.loadSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)

                //  3 Get Saved Spinner#2 Topic POSITION from MemoryPreferences
                val savedSpTopic = Helper.loadPreferences(KEY_SAVED_SPINNER_TOPIC_INDEX, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                //  4 Get the Saved Topic name
                val savedTopicName = Helper.loadSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, KEYSHARED_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue)
                //  5. Get Saved Radio Level BUTTON INDEX from MemoryPreferences
                val savedCheckedIndex = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                //  6. Get Saved Radio Side BUTTON INDEX from MemoryPreferences
                val savedCheckedIndex2 = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                // Posting parameters to url
                val params = HashMap<String, String>()
                // Volley calls getParams when the request is sent, so the filter values are read
                // from preferences at that moment. A reload started right after Apply therefore
                // sends the values Apply has just saved.
                params.put("uid", session.userId.toString())
                params.put("post_type", "read_battles_feed")
                params.put("picked_battles", "picked_battles")
                params.put("page", pageNum.toString())

                // The !! operators throw NullPointerException if a stored topic or country value
                // comes back null; clearPreferences writes defaults for all four.
                params.put("topic", savedTopicName!!)
                params.put("topic_pos", savedSpTopic!!.toString())
                params.put("country", savedCountryName!!)
                params.put("country_pos", savedSpCountry!!.toString())
                // "time" carries the level radio position and "result_battles" the side radio
                // position, both as decimal strings.
                params.put("time", savedCheckedIndex.toString())
                params.put("result_battles", savedCheckedIndex2.toString())

                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        strReq.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The tag groups this request in the shared queue so it can be cancelled by tag.
        AppController.instance?.addToRequestQueue(strReq, tag_string_req)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.latest_battle_menu, menu)
        // Returning false from this listener leaves the click unhandled, so it still reaches
        // onOptionsItemSelected, which opens the filter sheet.
        filterItem = menu.findItem(R.id.action_filter)
        filterItem?.setOnMenuItemClickListener {
            false
        }

        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Filters are reset on Up navigation, so opening this screen again starts unfiltered;
        // MainActivity is started explicitly and this activity finished.
        clearPreferences()
        startActivity(Intent(this@PickedBattlesActivity, MainActivity::class.java))
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Take appropriate action for each action item click
        when (item.itemId) {
            // Each tap builds a new dialog and new spinner and radio references, replacing those
            // held from any earlier sheet.
            R.id.action_filter -> {
                //   Create and show a Bottom Sheet for Filter battles
                mBottomSheetDialog = BottomSheetDialog(this@PickedBattlesActivity)
                //  Set the custom view to the bottom Sheet
                val sheetView = layoutInflater.inflate(R.layout.item_filter_bottom_sheet, null)
                //  Set the current View To the dialog and show the Bottom Sheet
                mBottomSheetDialog!!.setContentView(sheetView)
                mBottomSheetDialog!!.show()

                // The spinners are filled by Helper; Apply later reads their selected position and
                // item text.
                spCountries = sheetView.findViewById<View>(R.id.bs_list_country) as Spinner?

                //  get all countries
                Helper.getAllCountries(spCountries!!, this)

                spTopics = sheetView.findViewById<View>(R.id.bs_list_topic) as Spinner?
                //  get All Topics battles
                Helper.getAllTopics(spTopics!!, this, false)

                val btApply = sheetView.findViewById(R.id.bs_button_apply) as Button
                val btReset = sheetView.findViewById(R.id.bs_button_reset) as Button

                radioGroup = sheetView.findViewById<View>(R.id.bs_radio_group) as RadioGroup?
                radioGroup2 = sheetView.findViewById<View>(R.id.bs_radio_group2) as RadioGroup?

                // on checked change (get the level of the battle)
                radioGroup?.setOnCheckedChangeListener { _, i ->
                    val radio = radioGroup!!.findViewById<View>(i) as RadioButton
                    // The child index comes from the view, so values are 0-based positions in the
                    // layout order of the group.
                    checkedIndex = radioGroup!!.indexOfChild(radio)
                }

                // on checked change (get the side of the battle)
                radioGroup2?.setOnCheckedChangeListener { _, i ->
                    val radio = radioGroup2!!.findViewById<View>(i) as RadioButton
                    checkedIndex2 = radioGroup2!!.indexOfChild(radio)
                }

                //   Click Button Apply for starting the searching before that Clear all old data and restart loading
                btApply.setOnClickListener(View.OnClickListener {

                    // The coloured icon marks that a filter is in effect; Reset swaps back to the
                    // plain icon.
                    filterItem?.setIcon(R.drawable.colored_round_tune_white_24)

                    //  1. Save Radio Level BUTTON INDEX!!
                    Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, checkedIndex, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                    //  1. Save Radio Side BUTTON INDEX!!
                    Helper.savePreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, checkedIndex2, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                    //  2. Save Country Position
                    Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, spCountries!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_COUNTRY)
                    //  Save Country name
                    if (spCountries!!.selectedItem != null)
                        // The name is saved only when an item is selected, so a spinner with no
                        // selection keeps the previously stored name.
                        Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, spCountries!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX)

                    //  2. Save Topic Position
                    Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, spTopics!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                    //  Save Topic name
                    if (spTopics!!.selectedItem != null)
                        // As with the country, a missing topic selection leaves the previously
                        // stored topic name in place.
                        Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, spTopics!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_TOPIC_NAME)

                    //  3. Close Dialog and Start LOading all battles
                    mBottomSheetDialog!!.dismiss()

                    // Log a custom event
                    val bundle = Bundle()
                    // Analytics event recording the chosen level, side, country text and topic
                    // position.
                    bundle.putString("battle_case", checkedIndex.toString())
                    bundle.putString("battle_case2", checkedIndex2.toString())
                    bundle.putString("country_case", spCountries!!.selectedItem.toString())
                    bundle.putString("topic_case", spTopics!!.selectedItemPosition.toString())
                    Helper.setFirebaseLogEvent("battle_filter", bundle)

                    // Clear old data and reload the battles
                    adapter?.clear()
                    // Clearing the list and resetting the scroll listener lets paging start again
                    // from the beginning; the reload then requests page 0 with the full-screen
                    // shimmer.
                    battleList.clear()
                    scrollListener?.resetState()
                    recyclerView?.clearOnChildAttachStateChangeListeners()
                    adapter?.notifyDataSetChanged()
                    loadMyPickedBattles(0, false)
                    adapter?.notifyDataSetChanged()

                    //  Display Action Title
                    if (supportActionBar != null)
                    {
                        // The level picks the title first, then a side value of 1 to 3 overrides
                        // it. Example: level 1 with side 2 shows the lost-battles title; level 2
                        // with side 0 keeps the expired-battles title.
                        when (checkedIndex) {
                            0 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.latest_battles)
                            1 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.active_battles)
                            2, 3 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.expired_battles)
                        }
                        when (checkedIndex2) {
                            1 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.win_battles)
                            2 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.lost_battles)
                            3 -> supportActionBar!!.title = applicationContext.resources.getString(R.string.draw_battles)
                        }
                    }
                })

                //   Click Button Reset to reset all filter Preferences !!
                btReset.setOnClickListener(View.OnClickListener {

                    // Reset writes the defaults through clearPreferences before reloading, so the
                    // request below sends the default labels and positions.
                    filterItem?.setIcon(R.drawable.ic_fi_rr_settings_sliders)

                    //  1. Clear all preferences
                    clearPreferences()

                    //  3. Close Dialog
                    mBottomSheetDialog!!.dismiss()

                    // Clear old data and reload the battles
                    adapter?.clear()
                    battleList.clear()
                    scrollListener?.resetState()
                    recyclerView?.clearOnChildAttachStateChangeListeners()
                    loadMyPickedBattles(0, false)
                    adapter?.notifyDataSetChanged()

                    //  Display Action Title
                    if (supportActionBar != null)
                            // Reset always shows the latest-battles title, matching level position
                            // 0.
                            supportActionBar!!.title = applicationContext.resources.getString(R.string.latest_battles)
                })
                //  Set the Last Preferences !!!

                //  1 Get Saved Radio Level BUTTON INDEX from SimplePreferences
                val savedCheckedIndex = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                //  1 Get Saved Radio Side BUTTON INDEX from SimplePreferences
                val savedCheckedIndex2 = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                //  Restore the saved Level radio button
                val level_button = (if (savedCheckedIndex != null) radioGroup?.getChildAt(savedCheckedIndex) else null) as RadioButton
                // Checking a button inside a RadioGroup fires the group's change listener set
                // above, so this also copies the saved index into checkedIndex; the listeners must
                // be attached first for Apply to see the restored value.
                level_button.isChecked = true

                //  Restore the saved Side radio button
                val side_button = (if (savedCheckedIndex2 != null) radioGroup2?.getChildAt(savedCheckedIndex2) else null) as RadioButton
                // As above, this restores checkedIndex2 from the saved side position through the
                // side group's listener.
                side_button.isChecked = true

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Writes position 0 for both radio groups and both spinners, and the select-country and
     * select-topic labels as the stored names, so later requests carry unfiltered values.
     */
    private fun clearPreferences() {
        //  2 Save Filter Level BUTTON INDEX!! Default is 0
        Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, defaultValue, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
        Helper.savePreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, defaultValue, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

        //  2. Save Filter Country Position Default is 0
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, defaultValue, KEYSHARED_SAVED_SPINNER_COUNTRY)
        //  Save Filter Country name, default is the select-country label
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX)

        //  2. Save Filter Topic Position Default is 0
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, defaultValue, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
        //  Save Filter Topic name, default is the select-topic label
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue, KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
    }

    /**
     * After the default back handling runs, filters are reset and MainActivity is started, as on
     * Up navigation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clearPreferences()
        startActivity(Intent(this@PickedBattlesActivity, MainActivity::class.java))
        finish()
    }

    /**
     * Shows the empty view when no battles were found on the web server.
     */
    internal fun updateEmptyActivityLayout() {
        // The view is hidden first, then shown only when battleList is empty; the check counts
        // every page loaded so far, not just the latest response.
        mLinearNotFoundBattle?.visibility = View.GONE
        if (battleList.size == 0) {
            mLinearNotFoundBattle?.visibility = View.VISIBLE
        } else {
            mLinearNotFoundBattle?.visibility = View.GONE
        }

    }
}
