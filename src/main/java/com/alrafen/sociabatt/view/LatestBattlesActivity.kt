/*
 * Shows a paged list of battles fetched from the server, with a bottom-sheet filter whose choices
 * are saved in shared preferences. onCreate wires a RecyclerView, swipe-to-refresh and an
 * endless-scroll listener, and each of them calls loadLatestBattles. loadLatestBattles sends a
 * Volley POST whose parameters are read back from the saved filter preferences when the request
 * builds its body. Each battle parsed from the response is appended to battleList, which the
 * adapter was built with, and the adapter is then notified. Applying or resetting the filter
 * rewrites those preferences and reloads page 0; leaving the screen by Up or Back resets them to
 * defaults.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for the latest battles; its filter state lives in preferences under the companion keys,
 * so both the sheet and the request builder read the same values.
 */
class LatestBattlesActivity : BaseActivity() {
    private var spCountries: Spinner? = null
    private var spTopics: Spinner? = null
    private var radioGroup: RadioGroup? = null
    private var radioGroup2: RadioGroup? = null
    /**
     * Child positions of the checked buttons in the two radio groups, kept in step by the group
     * listeners and written to preferences on Apply.
     */
    private var checkedIndex: Int = 0
    private var checkedIndex2: Int = 0
    /**
     * Localized label strings standing for no country or topic selection; clearPreferences stores
     * them, so getParams sends these labels when no filter is set.
     */
    private var defaultCountryValue: String? = null
    var defaultTopicValue: String? = null

    private var linearLayoutShimmer: ConstraintLayout? = null
    private var mLineareNotFoundBattle: ConstraintLayout? = null
    private var recyclerView: RecyclerView? = null

    private var session: SessionManager? = null
    /**
     * The list instance passed to the adapter; loadLatestBattles appends to it and
     * updateEmptyActivityLayout checks its size.
     */
    private var battleList: MutableList<Battle>? = null
    private var adapter: BattlesListAdapter? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var pBar: ProgressBar? = null

    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var filterItem: MenuItem? = null

    /**
     * language is the saved app language preference and languageD the device language; together
     * they pick which country field of a battle is shown.
     */
    private var language: String? = null
    private var languageD: String? = null

    /**
     * Reused for every parsed battle; it holds the localized country name of the entry being
     * built.
     */
    var countryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_latest_battles)
        setupActionBar()

        // The third argument is the value used when nothing is saved, so "dv" is what the
        // country-name choice in loadLatestBattles tests for.
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.getDeviceLanguage()
        defaultTopicValue = this.resources.getString(R.string.lbl_select_topic)
        defaultCountryValue = this.resources.getString(R.string.lbl_select_country)

        // Must run before the adapter and listeners are attached, since they use the views it
        // looks up.
        setupView()

        session = SessionManager(applicationContext)
        battleList = ArrayList()
        // The cast hands the adapter the same ArrayList instance held in battleList.
        adapter = BattlesListAdapter(
                this@LatestBattlesActivity,
                this.session!!,
                battleList as ArrayList<Battle>)
        val linearLayoutManager = LinearLayoutManager(this@LatestBattlesActivity)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter


        // Setup refresh listener which triggers new data loading
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Empties the list and reloads page 0 with the shimmer.
                adapter?.clear()
                // Page 0 in full-load mode, so the shimmer replaces the list until the response
                // comes back.
                loadLatestBattles(false, 0)

                // The spinner is stopped as soon as the request is queued, and the scroll
                // listener's page count is reset so paging starts over after page 0.
                if (swipeContainer != null && swipeContainer!!.isRefreshing) {
                    swipeContainer?.isRefreshing = false
                    scrollListener?.resetState()
                }
            }
        })

        // Loads the next page when the list is scrolled to its end
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            // Append more data into the adapter
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's page is shifted by one, and only results above 1 trigger a
                // request; for example page 0 gives 1 and loads nothing, while page 1 loads page 2
                // in load-more mode.
                val newPage = page + 1
                if (newPage > 1) {
                    loadLatestBattles(true, newPage)
                }
            }
        }
        // Add the scroll listener to RecyclerView
        recyclerView?.addOnScrollListener(scrollListener!!)


        // First load of page 0 with the shimmer.
        loadLatestBattles(false, 0)

        // The request is asynchronous, so this runs before any battle from it has been added.
        adapter!!.notifyDataSetChanged()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setTitle(applicationContext.resources.getString(R.string.latest_battles))
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }



    /**
     * Up navigation resets the saved filters, so the next visit starts unfiltered, then returns to
     * MainActivity and closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        clearPreferences()
        startActivity(Intent(this@LatestBattlesActivity, MainActivity::class.java))
        finish()
        return true
    }


    /**
     * The filter item opens a new bottom sheet on every tap; any other item falls through to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_filter) {

            mBottomSheetDialog = BottomSheetDialog(this@LatestBattlesActivity)

            val sheetView = layoutInflater.inflate(R.layout.item_filter_bottom_sheet, null)
            mBottomSheetDialog!!.setContentView(sheetView)
            mBottomSheetDialog!!.show()

            spCountries = sheetView.findViewById(R.id.bs_list_country)

            spTopics = sheetView.findViewById(R.id.bs_list_topic)
            // Helper fills both spinners before the saved radio positions are restored at the end
            // of this branch.
            Helper.getFilterSheetLists(spCountries!!, spTopics!!, this@LatestBattlesActivity)

            val mButtonApply: Button = sheetView.findViewById(R.id.bs_button_apply)
            val mButtonReset: Button = sheetView.findViewById(R.id.bs_button_reset)

            this.radioGroup = sheetView.findViewById(R.id.bs_radio_group) as RadioGroup
            this.radioGroup2 = sheetView.findViewById(R.id.bs_radio_group2) as RadioGroup

            // Stores the position of the checked button among the group's children, not its view
            // id, since positions are what get saved and sent.
            this.radioGroup?.setOnCheckedChangeListener { group, checkedId ->
                val radioButton = radioGroup!!.findViewById<View>(checkedId) as RadioButton
                checkedIndex = radioGroup!!.indexOfChild(radioButton)
            }

            this.radioGroup2?.setOnCheckedChangeListener { group2, checkedId ->
                val radioButton2 = radioGroup2!!.findViewById<View>(checkedId) as RadioButton
                checkedIndex2 = radioGroup2!!.indexOfChild(radioButton2)
            }

            // Apply saves radio positions, spinner positions and selected spinner texts, logs the
            // choice, empties the list and reloads page 0 with the new filter.
            mButtonApply.setOnClickListener({ view ->

                if (filterItem != null)
                    filterItem!!.setIcon(R.drawable.colored_round_tune_white_24)

                Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, checkedIndex, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                Helper.savePreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, checkedIndex2, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, spCountries!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_COUNTRY)
                // selectedItem is null when the spinner has no items; then the saved name keeps
                // its previous value.
                if (spCountries!!.selectedItem != null) {
                    Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, spCountries!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX)
                }
                Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, spTopics!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                if (spTopics!!.selectedItem != null) {
                    Helper.saveSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, spTopics!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_TOPIC_NAME)
                }


                mBottomSheetDialog!!.dismiss()

                val params = Bundle()
                params.putString("battle_case", checkedIndex.toString())
                params.putString("battle_case2", checkedIndex2.toString())
                params.putString("country_case", spCountries!!.selectedItem?.toString())
                params.putString("topic_case", spTopics!!.selectedItemPosition.toString())
                // The analytics event carries the two radio positions, the selected country text
                // and the topic position as strings.
                Helper.setFirebaseLogEvent("battle_filter", params)

                if (adapter != null) {
                    adapter!!.clear()
                }
                battleList!!.clear()
                if (recyclerView != null) {
                    // Resetting the scroll listener lets load-more start again from the first page
                    // after the list is emptied.
                    scrollListener?.resetState()
                    recyclerView!!.clearOnChildAttachStateChangeListeners()
                }
                if (adapter != null)
                    adapter!!.notifyDataSetChanged()

                // The reload reads the preferences written above, because getParams runs after
                // this point.
                loadLatestBattles(false, 0)

                if (adapter != null)
                    adapter!!.notifyDataSetChanged()

                val actionBar = supportActionBar
                if (actionBar != null) {
                    // The title follows the first group; positions 2 and 3 share the expired
                    // title.
                    when (checkedIndex) {
                        0 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.latest_battles))
                        1 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.active_battles))
                        2 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.expired_battles))
                        3 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.expired_battles))
                    }

                    // A non-zero second-group position overrides the title set above; for example
                    // first group 1 and second group 2 end with the lost-battles title, while
                    // second group 0 keeps the first group's title.
                    when (checkedIndex2) {
                        1 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.win_battles))
                        2 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.lost_battles))
                        3 -> actionBar?.setTitle(applicationContext.resources.getString(R.string.draw_battles))
                    }
                }

            })

            // Reset restores default preferences and the normal title, then reloads page 0 with no
            // filter.
            mButtonReset.setOnClickListener({ view ->
                if (filterItem != null)
                    // The icon set on Apply is switched back, so the toolbar shows whether a
                    // filter is active.
                    filterItem!!.setIcon(R.drawable.ic_fi_rr_settings_sliders)

                clearPreferences()

                mBottomSheetDialog!!.dismiss()

                if (adapter != null) {
                    adapter!!.clear()
                }
                battleList!!.clear()
                if (recyclerView != null) {
                    scrollListener?.resetState()
                    recyclerView!!.clearOnChildAttachStateChangeListeners()
                }
                loadLatestBattles(false, 0)
                if (adapter != null)
                    adapter!!.notifyDataSetChanged()

                val actionBar = supportActionBar
                if (actionBar != null) {
                    actionBar?.setTitle(applicationContext.resources.getString(R.string.latest_battles))
                }
            })

            // Restored after the listeners are set, so checking these buttons also updates
            // checkedIndex and checkedIndex2 to the saved positions; the !! means a missing saved
            // value throws here.
            val radioCheckedIndex: Int? = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
            val radioCheckedIndex2: Int? = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

            // getChildAt works on positions, which matches how the listeners store them.
            val radioButton = radioGroup!!.getChildAt(radioCheckedIndex!!) as RadioButton
            radioButton.isChecked = true

            val radioButton2 = radioGroup2!!.getChildAt(radioCheckedIndex2!!) as RadioButton
            radioButton2.isChecked = true

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps a handle on the filter item so Apply and Reset can change its icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.latest_battle_menu, menu)

        filterItem = menu.findItem(R.id.action_filter)
        if (filterItem != null) {
            // Returning false leaves the click unconsumed, so Android still dispatches it to
            // onOptionsItemSelected.
            filterItem!!.setOnMenuItemClickListener { false }
        }
        return true
    }




    /**
     * isLoadMore chooses the loading UI: false hides the list behind the shimmer, true shows the
     * bottom progress bar. page is sent as is, and the Retry action repeats the same page and
     * mode.
     */
    fun loadLatestBattles(isLoadMore: Boolean, page: Int) {
        // Show the loading state before making the http request
        if (!isLoadMore) {
            if (mShimmerViewContainer != null)
                mShimmerViewContainer!!.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            if (pBar != null)
                pBar!!.visibility = View.VISIBLE
        }

        // Making volley request
        val strReq = object : StringRequest(Request.Method.POST, AppConfig.URL_BATTLES,
                Response.Listener { response ->
                    if (!isLoadMore) {
                        // The shimmer is kept visible for AppConfig.SHIMMER_LOAD_TIME milliseconds
                        // after the response before the list appears.
                        val myHandler = Handler()
                        myHandler.postDelayed({
                            linearLayoutShimmer?.visibility = View.GONE
                            recyclerView?.visibility = View.VISIBLE
                            if (mShimmerViewContainer != null)
                                mShimmerViewContainer!!.stopShimmer()
                        }, AppConfig.SHIMMER_LOAD_TIME.toLong())
                    } else {
                        if (pBar != null)
                            pBar!!.visibility = View.GONE
                    }
                    try {
                        val jObjError = JSONObject(response)
                        // A false error flag means a battles array is present; a true flag adds
                        // nothing and only shows a toast when loading more, so page 0 falls
                        // through to the empty-state check.
                        if (!jObjError.getBoolean("error")) {
                            val jsonArray = jObjError.getJSONArray("battles")
                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                var userPick = "0"
                                var pickedFlag = 0
                                // Only "1" and "2" mark a pick; any other value leaves userPick
                                // "0" and pickedFlag 0. For example "2" gives userPick "2" and
                                // pickedFlag 1.
                                if (obj.getString("currentUserPick") == "1") {
                                    pickedFlag = 1
                                    userPick = "1"
                                }

                                if (obj.getString("currentUserPick") == "2") {
                                    pickedFlag = 1
                                    userPick = "2"
                                }

                                var avatarURL = ""

                                // An empty avatarLink leaves the URL empty. Otherwise, with userId
                                // 7, userUniqueId "abc" and avatarLink "p.jpg", the result is
                                // URL_PATH_USER + "7_abc/7_p.jpg".
                                if (obj.getString("avatarLink") != "") {
                                    avatarURL = AppConfig.URL_PATH_USER + obj.getInt("userId") +
                                            "_" + obj.getString("userUniqueId") + "/" + +obj.getInt("userId") + "_" + obj.getString("avatarLink")
                                }

                                // Both percentages come from a side's vote count and the total
                                // votes, as strings passed to Helper.
                                val sideOnePercentage = Helper.getPercentageValues(obj.getString("vote_sideone_count"), obj.getString("votes_count"))
                                val sideTwoPercentage = Helper.getPercentageValues(obj.getString("vote_sidetwo_count"), obj.getString("votes_count"))

                                val pickValue = obj.getString("pickValue")


                                var favorite = false
                                val favoriteVal = obj.getInt("favorite")
                                if (favoriteVal == 1) {
                                    favorite = true
                                }

                                // A saved language of "dv" or "lanDevice" defers to the device
                                // language; otherwise the saved language decides. For example
                                // device "fr" with saved "dv" reads country_fr, and device "fr"
                                // with saved "ar" reads country_ar.
                                if (languageD == "fr" && (language == "dv" || language == "lanDevice")) {
                                    countryName = obj.getString("country_fr")
                                } else if (languageD == "ar" && (language == "dv" || language == "lanDevice")) {
                                    countryName = obj.getString("country_ar")
                                } else if (language == "fr") {
                                    countryName = obj.getString("country_fr")
                                } else if (language == "ar") {
                                    countryName = obj.getString("country_ar")
                                } else {
                                    countryName = obj.getString("country")
                                }

                                // When the localized field is empty, the plain country field is
                                // used.
                                if (countryName == "") {
                                    countryName = obj.getString("country")
                                }

                                // Appending to battleList feeds the adapter directly; the adapter
                                // is notified once after the whole array is read.
                                battleList!!.add(Battle(obj.getInt("battleId"), obj.getString("battleUid"),
                                        obj.getInt("userId"), obj.getString("userUniqueId"), obj.getString("first_name") + " " + obj.getString("last_name"),
                                        avatarURL, obj.getString("title"),
                                        countryName, obj.getString("creation_date"), obj.getString("date_after_extend"),
                                        obj.getString("end_date"), obj.getString("first_statement"),
                                        obj.getString("second_statement"), obj.getString("first_image"),
                                        obj.getString("second_image"),
                                        obj.getInt("votes_count"), obj.getInt("replies_count"),
                                        favorite, obj.getInt("status"),
                                        obj.getString("topicName"), obj.getString("topicImg"),
                                        obj.getString("topicId"),
                                        userPick, pickedFlag, sideOnePercentage, sideTwoPercentage,
                                        obj.getString("vote_sideone_count"),
                                        obj.getString("vote_sidetwo_count"),
                                        obj.getString("battles_permission_id"),
                                        obj.getString("perm_name"),
                                        obj.getString("type"), pickValue, obj.getString("lifeTime")))
                            }
                        } else {
                            if (isLoadMore) {
                                Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_no_battles_load), Toast.LENGTH_LONG)
                            }
                        }

                        // Runs for success and error-flag replies alike, so an empty first page
                        // shows the not-found layout.
                        updateEmptyActivityLayout()

                        if (adapter != null)
                            adapter!!.notifyDataSetChanged()


                    } catch (e: JSONException) {
                        // A malformed or incomplete entry stops the loop here; battles added
                        // before it stay in the list, and the adapter is not notified.
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
            Log.e(TAG, " Error: " + error.message)
            // The error is turned into a message by Helper and shown with a Retry action.
            val volleyErrorMessage = Helper.volleyHandlerErrors(error)
            // Retry asks again for the page that failed, in the same loading mode.
            Helper.showSnackBar(this@LatestBattlesActivity, volleyErrorMessage, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry),
                    View.OnClickListener { loadLatestBattles(isLoadMore, page) })
        }) {

            // Volley calls this when it builds the request body, so the filter preferences are
            // read at that moment, not when loadLatestBattles is called.
            override fun getParams(): Map<String, String> {
                // topicNamePos and topicNameVal are read from the country keys and sent as
                // country_pos and country; the defaults passed in are the localized "select"
                // labels.
                val topicNamePos = Helper.loadPreferences(KEY_SAVED_SPINNER_COUNTRY, KEYSHARED_SAVED_SPINNER_COUNTRY)
                val topicNameVal = Helper.loadSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)
                val mTopicNamePos = Helper.loadPreferences(KEY_SAVED_SPINNER_TOPIC_INDEX, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)
                val mTopicNameVal = Helper.loadSharedPreference(KEY_SAVED_SPINNER_TOPIC_NAME, KEYSHARED_SAVED_SPINNER_TOPIC_NAME, defaultTopicValue)
                val topicPos = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                val topicPos2 = Helper.loadPreferences(KEY_SAVED_RADIO2_BUTTON_INDEX, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX)

                // Posting parameters to battles url
                val params = HashMap<String, String>()
                params["post_type"] = "read_latest_battles"
                params["page"] = page.toString()
                // The user id goes with every page, so the server can fill per-user fields such as
                // favorite and currentUserPick.
                params["uid"] = session!!.getUserId().toString()
                // The !! calls throw if a saved value comes back null.
                params["topic"] = mTopicNameVal!!
                params["topic_pos"] = mTopicNamePos!!.toString()
                params["country"] = topicNameVal!!
                params["country_pos"] = topicNamePos!!.toString()
                // time and result_battles carry the two saved radio positions.
                params["time"] = topicPos.toString()
                params["result_battles"] = topicPos2.toString()

                return params
            }
        }

        // Caching is turned off, so each page request goes to the server.
        strReq.setShouldCache(false)
        val socketTimeout = 0
        // A zero timeout is passed along with Volley's default retry count and backoff multiplier.
        val policy = DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        strReq.setRetryPolicy(policy)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_latest_battles")
    }

    /**
     * Back does the same as Up: reset the saved filters, open MainActivity and finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clearPreferences()
        startActivity(Intent(this@LatestBattlesActivity, MainActivity::class.java))
        finish()
    }

    /**
     * Shows the not-found layout only when battleList is empty after a response.
     */
    fun updateEmptyActivityLayout() {
        if (mLineareNotFoundBattle != null)
            mLineareNotFoundBattle?.visibility = View.GONE
        if (battleList!!.size == 0) {
            if (mLineareNotFoundBattle != null)
                mLineareNotFoundBattle?.visibility = View.VISIBLE
        } else {
            if (mLineareNotFoundBattle != null)
                mLineareNotFoundBattle?.visibility = View.GONE
        }
    }

    /**
     * Writes 0 for every saved position and the default labels for the saved names, matching the
     * state Reset and getParams treat as no filter.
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
     * Looks up every view this screen changes; the remaining fields stay null until onCreate sets
     * them.
     */
    private fun setupView() {
        recyclerView = findViewById(R.id.latest_battles_view)
        mLineareNotFoundBattle = findViewById(R.id.linear_nolatest_battles)

        swipeContainer = findViewById(R.id.swipeContainer)

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)

        pBar = findViewById(R.id.progressBar)
    }

    /**
     * Each saved setting uses a key together with a matching KEYSHARED name, and every Helper save
     * and load call passes them as a pair.
     */
    companion object {

        private const val TAG = "LatestBattlesActivity"

        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX"
        private const val KEY_SAVED_RADIO2_BUTTON_INDEX = "SAVED_RADIO2_BUTTON_INDEX"
        private const val KEYSHARED_SAVED_RADIO2_BUTTON_INDEX = "SAVEDSHARED_RADIO2_BUTTON_INDEX"

        const val KEY_SAVED_SPINNER_COUNTRY = "KEY_SPINNER_COUNTRY_NAME"
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX"
        /**
         * A zero constant alongside the spinner keys; the code here does not read it.
         */
        const val defaultValue = 0
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX"
        const val KEY_SAVED_SPINNER_TOPIC_NAME = "KEY_SAVED_SPINNER_TOPIC_NAME"

        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY = "KEYSHARED_SPINNER_COUNTRY_NAME"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_NAME = "KEYSHARED_SAVED_SPINNER_TOPIC_NAME"
    }


}
