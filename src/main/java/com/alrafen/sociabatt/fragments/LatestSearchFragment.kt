/*
 * Fetches battles matching a search keyword from the server and lists them, loading further pages
 * as the user scrolls. onCreate builds the session, and onCreateView reads the query, connects a
 * RecyclerView to an adapter over this fragment's list, attaches an endless-scroll listener and
 * requests page 0. loadSearchData posts the keyword, page, user id and filter values loaded
 * through Helper. Its response listener parses the battles, appends them to the shared list,
 * updates the empty-state layout and notifies the adapter. The session must be set before the view
 * is created, because the adapter and the request parameters both read it with !!.
 */
package com.alrafen.sociabatt.fragments

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SearchBattleAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

class LatestSearchFragment : Fragment() {

    /**
     * Fallback passed to the country lookup in getParams when no country value is stored.
     */
    internal var defaultCountryValue: String = "Select country"

    /**
     * Shown while a non-refresh request is running, and hidden again when its response or error
     * arrives.
     */
    var pBar: ProgressBar? = null
    private var linearNoBattles: ConstraintLayout? = null

    private var session: SessionManager? = null
    /**
     * The adapter receives this list, and the response listener appends parsed battles to it
     * before calling notifyDataSetChanged.
     */
    private var searchBattleList: MutableList<Battle>? = null
    private var battleAdapter: SearchBattleAdapter? = null
    /**
     * Stays "" unless the activity was started with ACTION_SEARCH, and getParams needs it to be
     * non-null when the request is sent.
     */
    private var queryKeyword: String? = ""
    /**
     * Set to true each time the scroll listener starts a load of a later page.
     */
    private var isLoadMore: Boolean = false
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Without a context the session stays null, and onCreateView and getParams then fail on
        // their !! reads of it.
        session = context?.let { SessionManager(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_latest_search, container, false)

        val intent = requireActivity().intent
        // Only a search intent supplies a keyword, so other launches search with the empty
        // default.
        if (Intent.ACTION_SEARCH == intent.action) {
            queryKeyword = requireActivity().intent.getStringExtra(SearchManager.QUERY)
        }

        linearNoBattles = rootView.findViewById<View>(R.id.linear_nolatest_battles) as ConstraintLayout
        pBar = rootView.findViewById<View>(R.id.progressBar) as ProgressBar

        // A new list is built on every view creation, so a recreated view starts empty and reloads
        // from page 0.
        searchBattleList = ArrayList()


        // The cast holds because the list was just created as an ArrayList.
        battleAdapter = context?.let { SearchBattleAdapter(it, searchBattleList as ArrayList<Battle>, session!!) }

        val layoutManager = LinearLayoutManager(context)

        val recyclerView = rootView.findViewById<View>(R.id.search_view) as RecyclerView

        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = battleAdapter

        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's page is shifted by one before being sent. For example, page 1
                // becomes request page 2, while page 0 becomes 1 and fails the check below, so no
                // request is made.
                val current_page = page + 1
                if (current_page > 1) {
                    loadSearchData(false, current_page)
                    isLoadMore = true
                }
            }
        }

        recyclerView.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)

        // The first request is a non-refresh for page 0, so the progress bar is shown and the
        // results are appended to the empty list.
        loadSearchData(false, 0)

        return rootView
    }

    /**
     * A refresh clears the adapter before adding the new results and shows no progress bar, while
     * a non-refresh appends to the items already shown. The page value is sent as is, and the
     * error handler reuses it for the retry.
     */
    fun loadSearchData(isRefresh: Boolean, page: Int) {

        if (!isRefresh) {
            if (pBar != null)
            {
                pBar!!.visibility = View.VISIBLE
            }
        }

        val postRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_SEARCH, object : Response.Listener<String> {
            override fun onResponse(response: String) {
                if (!isRefresh) {
                    if (pBar != null) {
                        pBar!!.visibility = View.GONE
                    }
                }

                // Clearing happens only after a response arrives, so the old items stay visible
                // until new data replaces them.
                if (isRefresh) {
                    if (battleAdapter != null) {
                        battleAdapter!!.clear()
                    }
                }

                try {
                    Log.i("tagconvertstr", "[$response]")
                    val jObj = JSONObject(response)
                    // A missing "error" key or any missing battle field throws a JSONException and
                    // skips the rest of the parsing. Battles added before that point stay in the
                    // list, but the empty-state update and adapter notification below are skipped.
                    val error = jObj.getBoolean("error")

                    if (!error) {

                        // battle feeds array
                        val feedsArray = jObj.getJSONArray("battles")

                        for (i in 0 until feedsArray.length()) {
                            val battleObject = feedsArray.getJSONObject(i)

                            val userImgLink: String

                            // The avatar URL is built from the user id, unique id and avatar name.
                            // An empty avatarLink gives an empty link instead.
                            if (battleObject.getString("avatarLink") != "") {

                                userImgLink = AppConfig.URL_PATH_USER + battleObject.getInt("userId") + "_" +
                                        battleObject.getString("userUniqueId") + "/" + battleObject.getInt("userId") + "_" +
                                        battleObject.getString("avatarLink")
                            } else {
                                userImgLink = ""
                            }


                            // Each side's share is computed by Helper from that side's vote count
                            // and the total vote count.
                            val votePercentageSideOne = Helper.getPercentageValues(battleObject.getString("vote_sideone_count"), battleObject.getString("votes_count"))
                            val votePercentageSideTwo = Helper.getPercentageValues(battleObject.getString("vote_sidetwo_count"), battleObject.getString("votes_count"))

                            var avSideOnePermission = "0"
                            var battleVotedOrNot = 0

                            // A currentUserPick of "1" or "2" is copied into the permission field
                            // and marks the battle as voted. For example, "2" gives "2" and 1, and
                            // any other value leaves "0" and 0.
                            if("1" == battleObject.getString("currentUserPick")) {
                                avSideOnePermission = "1"
                                battleVotedOrNot = 1
                            }

                            if("2" == battleObject.getString("currentUserPick")) {
                                avSideOnePermission = "2"
                                battleVotedOrNot = 1
                            }

                            // The name is the first and last name joined by a space, and the flag
                            // after replies_count is always false here.
                            val battle = Battle(battleObject.getInt("battleId"),
                                    battleObject.getString("battleUid"),
                                    battleObject.getInt("userId"),
                                    battleObject.getString("userUniqueId"),
                                    battleObject.getString("first_name") + " " + battleObject.getString("last_name"),
                                    userImgLink,
                                    battleObject.getString("title"),
                                    battleObject.getString("name"),
                                    battleObject.getString("creation_date"),
                                    battleObject.getString("date_after_extend"),
                                    battleObject.getString("end_date"),
                                    battleObject.getString("first_statement"),
                                    battleObject.getString("second_statement"),
                                    battleObject.getString("first_image"),
                                    battleObject.getString("second_image"),
                                    battleObject.getInt("votes_count"),
                                    battleObject.getInt("replies_count"),
                                    false,
                                    battleObject.getInt("status"),
                                    battleObject.getString("topicName"),
                                    battleObject.getString("topicImg"),
                                    battleObject.getString("topicId"),
                                    avSideOnePermission,
                                    battleVotedOrNot,
                                    votePercentageSideOne,
                                    votePercentageSideTwo,
                                    battleObject.getString("vote_sideone_count"),
                                    battleObject.getString("vote_sidetwo_count"),
                                    battleObject.getString("battles_permission_id"),
                                    "",
                                    battleObject.getString("type"),
                                    battleObject.getString("pickValue"),
                                    battleObject.getString("lifeTime"))

                            searchBattleList!!.add(battle)
                        }
                    }

                    // Runs even when the server reports an error, so an empty list then shows the
                    // no-battles layout.
                    updateEmptyActivityLayout()

                    if (battleAdapter != null) {
                        battleAdapter!!.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }, object : Response.ErrorListener {
            // The user gets a snackbar with a retry action, and the progress bar is hidden whether
            // or not a refresh was requested.
            override fun onErrorResponse(error: VolleyError?) {
                var message: String? = null

                // With a null error the message stays null.
                error?.let {
                    message = Helper.volleyHandlerErrors(it)
                }

                // The snackbar is shown only while the fragment is attached to an activity.
                activity?.let {
                    // Retry asks again for the page that failed as a non-refresh, so its results
                    // are appended after the items already shown.
                    Helper.showSnackBar(it, message, Snackbar.LENGTH_LONG, "action", requireActivity().resources.getString(R.string.lbl_retry), View.OnClickListener { loadSearchData(false, page) })
                }

                if (pBar != null)
                {
                    pBar!!.visibility = View.GONE
                }
            }
        }) {
            // Volley calls this when it builds the request body, so the filter values are read
            // when the request is sent, not when loadSearchData is called.
            override fun getParams() : Map<String, String>? {

                val topicIndex = defaultValue.let {
                    Helper.loadPrefSpinner(LatestSearchFragment.KEY_SAVED_SPINNER_TOPIC_INDEX, LatestSearchFragment.KEYSHARED_SAVED_SPINNER_TOPIC_INDEX,
                            it)
                }

                val countryItem = Helper.loadSharedPreference(LatestSearchFragment.KEY_SAVED_SPINNER_COUNTRY_INDEX, LatestSearchFragment.KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)
                val timeIndex = Helper.loadPreferences(LatestSearchFragment.KEY_SAVED_RADIO_BUTTON_INDEX,LatestSearchFragment.KEYSHARED_SAVED_RADIO_BUTTON_INDEX)

                val params = HashMap<String, String>()
                params["post_type"] = "search_query"
                params["keyword"] = queryKeyword!!
                params["search_type"] = "search_battle"
                params["battle_type"] = "latest"
                params["page"] = page.toString()

                params["current_user_id"] = session!!.userId.toString()

                // The stored topic index is sent one higher. For example, saved index 2 is sent as
                // "3", and the default 0 is sent as "1".
                params["topic"] = topicIndex?.plus(1).toString()

                // The country is sent only when a value is found, and otherwise the key is left
                // out.
                if(countryItem != null) {
                    params["country"] =  countryItem
                }
                params["time"] = timeIndex.toString()


                return params
            }
        }

        // Caching is turned off, so each page is fetched from the server again.
        postRequest.setShouldCache(false)

        // Sets an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        val retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        postRequest.setRetryPolicy(retryPolicy)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(postRequest, "req_search_battle")
    }

    /**
     * Shows the no-battles layout only when the list is empty after a response, and hides it
     * otherwise.
     */
    private fun updateEmptyActivityLayout() {

        if (linearNoBattles != null) {
            linearNoBattles!!.visibility = View.GONE
        }

        if (searchBattleList!!.size == 0) {
            if (linearNoBattles != null) {
                linearNoBattles!!.visibility = View.VISIBLE
            }
        } else {
            if (linearNoBattles != null) {
                linearNoBattles!!.visibility = View.GONE
            }
        }
    }

    /**
     * The keys carry a search-result suffix, so these filter values are stored apart from values
     * saved under other keys.
     */
    companion object {

        private val TAG = "LatestSearchFragment"

        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_SEARCHRESULT"

        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_SEARCHRESULT"

        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX  = "KEY_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        /**
         * Fallback topic index used when none is stored.
         */
        val defaultValue = 0
    }
}
