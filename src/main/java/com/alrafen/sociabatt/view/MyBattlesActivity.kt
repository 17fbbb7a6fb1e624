/*
 * Shows a paged list of battles for the user whose id comes in the launching intent. The battles
 * are fetched by POST from the battles endpoint and filtered by choices kept in shared
 * preferences. onCreate links the adapter to battleList, registers an endless scroll listener for
 * later pages and starts the first load. The filter bottom sheet saves radio and spinner choices
 * to preferences, clears the list and scroll state, and reloads page 0. getParams reads those
 * preferences again for every request, and loadGeneration drops responses from a load that a newer
 * fresh load has replaced.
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
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import org.json.JSONArray
import org.json.JSONException

import java.util.Locale

/**
 * Every view field is nullable and is filled by setupView, which onCreate calls before any of them
 * is used.
 */
class MyBattlesActivity : BaseActivity() {
    var adapter: BattlesListAdapter? = null
    /**
     * This is the same list object given to the adapter, so responses append to it and
     * notifyDataSetChanged then redraws the rows.
     */
    var battleList: MutableList<Battle>? = null
    var recyclerView: RecyclerView? = null
    var session: SessionManager? = null
    /**
     * Set from the "userId" extra. It decides which empty-state message appears and is sent as
     * "uid" with every request.
     */
    var userId: String? = null
    private var userFullName: String? = null
    private var actionBar: ActionBar? = null
    private var language: String? = null
    private var languageD: String? = null
    var filterItem: MenuItem? = null
    /**
     * Position of the checked child in the first radio group. The change listener updates it,
     * Apply saves it, and it picks the action bar title.
     */
    private var checkedIndex = 0
    /**
     * Same as checkedIndex but for the second radio group. Its values 1 to 3 override the title
     * set from the first group.
     */
    private var checkedIndex2 = 0
    private var radioGroup: RadioGroup? = null
    private var radioGroup2: RadioGroup? = null
    private var spCountries: Spinner? = null
    private var spTopics: Spinner? = null
    /**
     * Localized placeholder labels. They are the fallback names getParams sends when nothing is
     * saved, and clearPreferences writes them back on reset.
     */
    var defaultTopicValue: String? = null
    var defaultCountryValue: String? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var tvCreateBattle: TextView? = null
    private var linearNoBattles: ConstraintLayout? = null
    private var createBattleLink: TextView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var txtNoBattle: TextView? = null
    private var txtNoOtherBattle: TextView? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var linearLayoutShimmer: ConstraintLayout? = null
    var pBar: ProgressBar? = null
    /**
     * Raised once for each fresh (not load-more) request, and each request captures the value at
     * send time. For example, the first load runs as generation 1 and Apply starts generation 2,
     * so a late generation-1 response, including a load-more page, returns early.
     */
    private var loadGeneration = 0
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * The order matters here. setupView must run before the recyclerView and text views are
     * dereferenced, the placeholder labels must be set before any request reads them, and the
     * extras must be read before the user comparison.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mybattles)
        setupView()
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.getDeviceLanguage()
        defaultTopicValue = resources.getString(R.string.lbl_select_topic)
        defaultCountryValue = resources.getString(R.string.lbl_select_country)
        session = SessionManager(applicationContext)
        battleList = ArrayList()
        adapter = BattlesListAdapter(this@MyBattlesActivity, session!!, (battleList)!!)
        mLayoutManager = LinearLayoutManager(this@MyBattlesActivity)
        // The same layout manager is passed to the endless scroll listener, which reads scroll
        // positions from it.
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter
        val extras = intent.extras
        if (extras != null) {
            userId = extras.getString("userId")
            userFullName = extras.getString("userFullName")
        }
        // Compares the extra with the signed-in user id as text. On a match, the own-battles
        // message and the create link show; otherwise, the other-user message shows and the link
        // is hidden.
        if (userId == session!!.userId.toString()) {
            txtNoBattle!!.visibility = View.VISIBLE
            tvCreateBattle!!.visibility = View.VISIBLE
        } else {
            txtNoOtherBattle!!.visibility = View.VISIBLE
            tvCreateBattle!!.visibility = View.GONE
        }
        setupActionBar()
        createBattleLink!!.setOnClickListener {
            val intent = Intent(this@MyBattlesActivity, NewCreateBattleActivity::class.java)
            startActivity(intent)
        }
        scrollListener =
            object : EndlessRecyclerViewScrollListener((mLayoutManager)!!) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // The first page is loaded on create, so paging starts at page 2
                    val nextPage = page + 1
                    // The request is skipped only when page + 1 is 1 or less. For example, a
                    // reported page of 1 requests page 2 in load-more mode.
                    if (nextPage > 1) {
                        loadMyBattles(true, nextPage)
                    }
                }
            }
        recyclerView!!.addOnScrollListener(scrollListener!!)
        // The first load uses page 0 in fresh mode, so the shimmer shows in place of the bottom
        // progress bar.
        loadMyBattles(false, 0)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * tvCreateBattle and createBattleLink look up the same id, so they refer to one TextView. Its
     * visibility is set through one field and its click listener through the other.
     */
    private fun setupView() {
        txtNoBattle = findViewById(R.id.tv_nobattles)
        txtNoOtherBattle = findViewById(R.id.tv_no_otherbattles)
        tvCreateBattle = findViewById(R.id.tv_create_battle)
        recyclerView = findViewById(R.id.my_battles_view)
        createBattleLink = findViewById(R.id.tv_create_battle)
        linearNoBattles = findViewById(R.id.linear_no_my_battles)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        pBar = findViewById(R.id.progressBar)
    }

    /**
     * The title is the user's full name from the extras followed by the localized label. The title
     * is only set when the activity has a support action bar.
     */
    private fun setupActionBar() {
        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.title = userFullName + " " + applicationContext.resources
                .getString(R.string.lbl_mybattles)
        }
    }

    /**
     * The item's click listener returns false, so the click is not consumed there and reaches
     * onOptionsItemSelected, which opens the filter sheet.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.latest_battle_menu, menu)
        filterItem = menu.findItem(R.id.action_filter)

        if (filterItem != null)
            filterItem!!.setOnMenuItemClickListener { false }
        return true
    }

    /**
     * The saved filter is reset before finishing, so the next visit starts unfiltered.
     */
    override fun onSupportNavigateUp(): Boolean {
        clearPreferences()
        finish()
        return true
    }

    /**
     * Builds a new bottom sheet on each tap and fills both spinners through Helper. The change
     * listeners are registered before the saved choices are restored below, so restoring a
     * different button also updates checkedIndex and checkedIndex2.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            mBottomSheetDialog = BottomSheetDialog(this)
            val sheetView = layoutInflater.inflate((R.layout.item_filter_bottom_sheet), null)
            mBottomSheetDialog!!.setContentView(sheetView)
            mBottomSheetDialog!!.show()
            spCountries = sheetView.findViewById(R.id.bs_list_country)
            spTopics = sheetView.findViewById(R.id.bs_list_topic)
            Helper.getFilterSheetLists(spCountries!!, spTopics!!, this@MyBattlesActivity)
            val btnApply = sheetView.findViewById<Button>(R.id.bs_button_apply)
            val btnReset = sheetView.findViewById<Button>(R.id.bs_button_reset)
            radioGroup = sheetView.findViewById(R.id.bs_radio_group)
            radioGroup2 = sheetView.findViewById(R.id.bs_radio_group2)
            if (radioGroup != null) {
                // indexOfChild gives the button's position among all children of the group, so a
                // position is stored, not a view id. The restore step reads it back with
                // getChildAt.
                radioGroup!!.setOnCheckedChangeListener { _, checkedId ->
                    val radioButton = radioGroup!!.findViewById<RadioButton>(checkedId)
                    checkedIndex = radioGroup!!.indexOfChild(radioButton)
                }
            }
            if (radioGroup2 != null) {
                radioGroup2!!.setOnCheckedChangeListener { _, checkedId ->
                    val radioButton = radioGroup2!!.findViewById<RadioButton>(checkedId)
                    checkedIndex2 = radioGroup2!!.indexOfChild(radioButton)
                }
            }

            // Apply saves each radio position and spinner position under its key pair. Country and
            // topic names are saved only when the spinner has a selected item, so an earlier name
            // stays otherwise.
            btnApply.setOnClickListener {
                if (filterItem != null) {
                    filterItem!!.setIcon(R.drawable.colored_round_tune_white_24)
                }
                Helper.savePreferences(
                    KEY_SAVED_RADIO_BUTTON_INDEX,
                    checkedIndex, KEYSHARED_SAVED_RADIO_BUTTON_INDEX
                )
                Helper.savePreferences(
                    KEY_SAVED_RADIO2_BUTTON_INDEX,
                    checkedIndex2, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX
                )
                Helper.savePrefSpinner(
                    KEY_SAVED_SPINNER_COUNTRY,
                    spCountries!!.selectedItemPosition,
                    KEYSHARED_SAVED_SPINNER_COUNTRY
                )
                if (spCountries!!.selectedItem != null) {
                    Helper.saveSharedPreference(
                        KEY_SAVED_SPINNER_COUNTRY_INDEX,
                        spCountries!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX
                    )
                }
                Helper.savePrefSpinner(
                    KEY_SAVED_SPINNER_TOPIC_INDEX,
                    spTopics!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX
                )
                if (spTopics!!.selectedItem != null) {
                    Helper.saveSharedPreference(
                        KEY_SAVED_SPINNER_TOPIC_NAME,
                        spTopics!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_TOPIC_NAME
                    )
                }
                mBottomSheetDialog!!.dismiss()
                // The analytics event records the country by name but the topic by position.
                val params = Bundle()
                params.putString("battle_case", checkedIndex.toString())
                params.putString("battle_case2", checkedIndex2.toString())
                params.putString("country_case", spCountries!!.selectedItem?.toString())
                params.putString("topic_case", spTopics!!.selectedItemPosition.toString())
                Helper.setFirebaseLogEvent("battle_filter", params)
                // The adapter and backing list are cleared, and all scroll listeners are removed.
                // The same listener is then reset with resetState and added back before the
                // reload.
                adapter!!.clear()
                battleList!!.clear()
                recyclerView!!.clearOnScrollListeners()
                recyclerView!!.clearOnChildAttachStateChangeListeners()
                scrollListener!!.resetState()
                recyclerView!!.addOnScrollListener(scrollListener!!)
                adapter!!.notifyDataSetChanged()
                // A fresh load raises loadGeneration, so any page still in flight from the old
                // filter is dropped when it arrives.
                loadMyBattles(false, 0)
                adapter!!.notifyDataSetChanged()
                val actionBar = supportActionBar
                if (actionBar != null) {
                    // The title comes from the first group and is then replaced when the second
                    // group's index is 1, 2 or 3. For example, indexes 1 and 2 give the
                    // lost_battles title, while second index 0 keeps the first group's title.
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
            // Reset puts back the default icon and writes the defaults through clearPreferences
            // before the same clear-and-reload sequence as Apply. The title returns to
            // latest_battles.
            btnReset.setOnClickListener {
                if (filterItem != null) {
                    filterItem!!.setIcon(R.drawable.ic_fi_rr_settings_sliders)
                }
                clearPreferences()
                mBottomSheetDialog!!.dismiss()
                adapter!!.clear()
                battleList!!.clear()
                recyclerView!!.clearOnScrollListeners()
                recyclerView!!.clearOnChildAttachStateChangeListeners()
                scrollListener!!.resetState()
                recyclerView!!.addOnScrollListener(scrollListener!!)
                adapter!!.notifyDataSetChanged()
                loadMyBattles(false, 0)
                adapter!!.notifyDataSetChanged()
                val actionBar = supportActionBar
                if (actionBar != null) {
                    actionBar.title = applicationContext.resources.getString(R.string.latest_battles)
                }
            }
            // Restore the saved filter selections in the sheet
            val savedIndex = Helper.loadPreferences(
                KEY_SAVED_RADIO_BUTTON_INDEX,
                KEYSHARED_SAVED_RADIO_BUTTON_INDEX
            )
            val savedIndex2 = Helper.loadPreferences(
                KEY_SAVED_RADIO2_BUTTON_INDEX,
                KEYSHARED_SAVED_RADIO2_BUTTON_INDEX
            )
            // The saved positions are those written by Apply from indexOfChild, so getChildAt
            // returns the button that was checked last time.
            val radioButton = radioGroup?.getChildAt((savedIndex)!!) as RadioButton
            radioButton.isChecked = true
            val radioButton2 = radioGroup2?.getChildAt((savedIndex2)!!) as RadioButton
            radioButton2.isChecked = true
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * In fresh mode, a new generation starts, the shimmer runs and the list is hidden; in
     * load-more mode, only the bottom progress bar shows. Parameters are read when Volley builds
     * the request, and the response appends one Battle per JSON object.
     */
    fun loadMyBattles(isLoadMore: Boolean, pageNumber: Int) {
        if (!isLoadMore) {
            loadGeneration++
            mShimmerViewContainer!!.startShimmer()
            linearLayoutShimmer!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
        } else {
            pBar!!.visibility = View.VISIBLE
        }
        val generation = loadGeneration
        val strReq: StringRequest =
            object : StringRequest(Request.Method.POST, AppConfig.URL_BATTLES, Response.Listener { response ->
                Log.i("Hardcover", "[$response]")
                // The loading indicators are restored before the generation check, so even a
                // dropped response hides the shimmer or the progress bar. The list reappears after
                // the SHIMMER_LOAD_TIME delay.
                if (!isLoadMore) {
                    Handler().postDelayed({
                        linearLayoutShimmer!!.visibility = View.GONE
                        recyclerView!!.visibility = View.VISIBLE
                        mShimmerViewContainer!!.stopShimmer()
                    }, AppConfig.SHIMMER_LOAD_TIME)
                } else {
                    pBar!!.visibility = View.GONE
                }
                // The response belongs to an older fresh load, so its items are not appended to
                // the current list.
                if (generation != loadGeneration) return@Listener
                try {
                    val jsonArray = JSONArray(response)
                    var i = 0
                    val size = jsonArray.length()
                    while (i < size) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        var isSideSelected = 0
                        var pickIndex = "0"
                        // A pick of "1" or "2" sets pickIndex to that value and isSideSelected to
                        // 1. Any other value leaves "0" and 0.
                        if (jsonObject.getString("currentUserPick") == "1") {
                            isSideSelected = 1
                            pickIndex = "1"
                        }
                        if (jsonObject.getString("currentUserPick") == "2") {
                            isSideSelected = 1
                            pickIndex = "2"
                        }
                        var userAvatar = ""
                        // The avatar URL is built only when avatarLink is not empty. For example,
                        // userId 7, userUniqueId "abc" and avatarLink "p.jpg" give URL_PATH_USER +
                        // "7_abc/7_p.jpg".
                        if (jsonObject.getString("avatarLink") != "") {
                            userAvatar =
                                AppConfig.URL_PATH_USER + jsonObject.getInt("userId") + "_" + jsonObject.getString(
                                    "userUniqueId"
                                ) + "/" + jsonObject.getInt("userId") + "_" + jsonObject.getString("avatarLink")
                        }
                        // Each side's percentage is computed by Helper from that side's vote count
                        // and the total votes_count, both passed as strings.
                        val percent1 =
                            Helper.getPercentageValues(jsonObject.getString("vote_sideone_count"), jsonObject.getString("votes_count"))
                        val percent2 =
                            Helper.getPercentageValues(jsonObject.getString("vote_sidetwo_count"), jsonObject.getString("votes_count"))
                        val battleOwnerPick = jsonObject.getString("pickValue")
                        val isFav = jsonObject.getInt("favorite") == 1
                        Log.d("aaa", "owner >> $battleOwnerPick")
                        Log.d("aaa", "user >> $pickIndex")
                        // The country code is lowercased with the default locale and given a
                        // ".png" suffix, so "US" becomes "us.png". The name joins first_name and
                        // last_name with one space.
                        battleList!!.add(
                            Battle(
                                jsonObject.getInt("battleId"), jsonObject.getString("battleUid"),
                                jsonObject.getInt("userId"), jsonObject.getString("userUniqueId"),
                                jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"), userAvatar,
                                jsonObject.getString("title"), jsonObject.getString("cnt_code").lowercase(Locale.getDefault()) + ".png",
                                jsonObject.getString("creation_date"), jsonObject.getString("date_after_extend"),
                                jsonObject.getString("end_date"), jsonObject.getString("first_statement"),
                                jsonObject.getString("second_statement"), jsonObject.getString("first_image"),
                                jsonObject.getString("second_image"), jsonObject.getInt("votes_count"),
                                jsonObject.getInt("replies_count"), isFav, jsonObject.getInt("status"),
                                jsonObject.getString("topicName"), jsonObject.getString("topicImg"),
                                jsonObject.getString("topicId"), pickIndex, isSideSelected, percent1, percent2,
                                jsonObject.getString("vote_sideone_count"), jsonObject.getString("vote_sidetwo_count"),
                                jsonObject.getString("battles_permission_id"), jsonObject.getString("perm_name"),
                                jsonObject.getString("type"), battleOwnerPick, jsonObject.getString("lifeTime")
                            )
                        )
                        i++
                    }
                    // This runs once after the whole page is appended. It switches the empty-state
                    // layout and refreshes the adapter.
                    updateEmptyActivityLayout()
                    adapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }, Response.ErrorListener { error ->
                val errorMessage = Helper.volleyHandlerErrors(error)
                // Retry asks again for the page that failed, in the same loading mode.
                Helper.showSnackBar(
                    this@MyBattlesActivity, errorMessage, Snackbar.LENGTH_LONG, "action",
                    applicationContext.resources.getString(R.string.lbl_retry)
                ) { loadMyBattles(isLoadMore, pageNumber) }
            }) {
                // Volley calls this when it builds the POST body, so the values are the
                // preferences saved at that moment, not when the request object was made. Names
                // fall back to the localized placeholder labels.
                protected override fun getParams(): Map<String, String> {
                    val countryIndex = Helper.loadPreferences(
                        KEY_SAVED_SPINNER_COUNTRY,
                        KEYSHARED_SAVED_SPINNER_COUNTRY
                    )
                    val defaultCountryName = Helper.loadSharedPreference(
                        KEY_SAVED_SPINNER_COUNTRY_INDEX,
                        KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX,
                        defaultCountryValue
                    )
                    val topicIndex = Helper.loadPreferences(
                        KEY_SAVED_SPINNER_TOPIC_INDEX,
                        KEYSHARED_SAVED_SPINNER_TOPIC_INDEX
                    )
                    val defaultTopicName = Helper.loadSharedPreference(
                        KEY_SAVED_SPINNER_TOPIC_NAME,
                        KEYSHARED_SAVED_SPINNER_TOPIC_NAME,
                        defaultTopicValue
                    )
                    val timeFilterIndex = Helper.loadPreferences(
                        KEY_SAVED_RADIO_BUTTON_INDEX,
                        KEYSHARED_SAVED_RADIO_BUTTON_INDEX
                    )
                    val stateFilterIndex = Helper.loadPreferences(
                        KEY_SAVED_RADIO2_BUTTON_INDEX,
                        KEYSHARED_SAVED_RADIO2_BUTTON_INDEX
                    )
                    // Sends the viewed user, the signed-in user, the page number, and the topic
                    // and country as both name and position. It also sends the two radio positions
                    // as "time" and "result_battles".
                    val params: MutableMap<String, String> = HashMap()
                    params["uid"] = userId!!
                    params["current_user_id"] = session!!.userId.toString()
                    params["post_type"] = "read_user_battles"
                    params["page"] = pageNumber.toString()
                    params["topic"] = defaultTopicName!!
                    params["topic_pos"] = topicIndex!!.toString()
                    params["country"] = defaultCountryName!!
                    params["country_pos"] = countryIndex!!.toString()
                    params["time"] = timeFilterIndex.toString()
                    params["result_battles"] = stateFilterIndex.toString()
                    return params
                }
            }
        // Caching is off, so each page is fetched again from the server instead of being served
        // from Volley's cache.
        strReq.setShouldCache(false)
        strReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // The tag labels the request in the shared queue. When getInstance returns null, nothing
        // is queued.
        AppController.getInstance()?.addToRequestQueue(strReq, "req_my_battles")
    }

    /**
     * Shows the empty-state container only when the list holds no battles after a page has been
     * parsed.
     */
    fun updateEmptyActivityLayout() {
        linearNoBattles!!.visibility = View.GONE
        if (battleList!!.size == 0) {
            linearNoBattles!!.visibility = View.VISIBLE
        } else {
            linearNoBattles!!.visibility = View.GONE
        }
    }

    /**
     * The saved filter is reset when leaving by back as well as by up navigation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clearPreferences()
        finish()
    }

    /**
     * Writes position 0 for both radio groups and both spinners, and the localized placeholder
     * labels as the names. getParams then sends the same values as when nothing was ever filtered.
     */
    private fun clearPreferences() {
        Helper.savePreferences(
            KEY_SAVED_RADIO_BUTTON_INDEX,
            defaultValue, KEYSHARED_SAVED_RADIO_BUTTON_INDEX
        )
        Helper.savePreferences(
            KEY_SAVED_RADIO2_BUTTON_INDEX,
            defaultValue, KEYSHARED_SAVED_RADIO2_BUTTON_INDEX
        )
        Helper.savePrefSpinner(
            KEY_SAVED_SPINNER_COUNTRY,
            defaultValue, KEYSHARED_SAVED_SPINNER_COUNTRY
        )
        Helper.saveSharedPreference(
            KEY_SAVED_SPINNER_COUNTRY_INDEX,
            defaultCountryValue, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX
        )
        Helper.savePrefSpinner(
            KEY_SAVED_SPINNER_TOPIC_INDEX,
            defaultValue, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX
        )
        Helper.saveSharedPreference(
            KEY_SAVED_SPINNER_TOPIC_NAME,
            defaultTopicValue, KEYSHARED_SAVED_SPINNER_TOPIC_NAME
        )
    }

    /**
     * Each saved setting uses a pair of strings: a KEY and a KEYSHARED name, passed together to
     * Helper for both saving and loading. Using a different pair on load would read a different
     * entry.
     */
    companion object {
        const val TAG = "MyBattlesActivity"
        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_MYBATTLE"
        private const val KEY_SAVED_RADIO2_BUTTON_INDEX = "SAVED_RADIO_BUTTON2_INDEX_MYBATTLE"
        const val KEY_SAVED_SPINNER_COUNTRY = "KEY_SPINNER_COUNTRY_NAME_MYBATTLE"
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_MYBATTLE"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX_MYBATTLE"
        private const val KEY_SAVED_SPINNER_TOPIC_NAME = "KEY_SAVED_SPINNER_TOPIC_NAME_MYBATTLE"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_MYBATTLE"
        private const val KEYSHARED_SAVED_RADIO2_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON2_INDEX_MYBATTLE"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY = "KEYSHARED_SPINNER_COUNTRY_NAME_MYBATTLE"
        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_MYBATTLE"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_MYBATTLE"
        private const val KEYSHARED_SAVED_SPINNER_TOPIC_NAME = "KEYSHARED_SAVED_SPINNER_TOPIC_NAME_MYBATTLE"
        /**
         * The position written on reset. Radio position 0 is the one the Apply title logic maps to
         * latest_battles.
         */
        const val defaultValue = 0
    }
}
