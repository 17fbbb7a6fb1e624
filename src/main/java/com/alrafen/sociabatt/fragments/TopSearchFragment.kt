/*
 * Shows a paged list of "top" battles that match a search keyword, loaded from a server by POST.
 * onCreateView takes the keyword from the host activity's search intent and binds a RecyclerView
 * to an adapter that shares searchBattleList. It then requests page 0, and an endless-scroll
 * listener requests later pages. Each successful response is parsed into Battle objects and
 * appended to that shared list. The empty-state layout and the adapter are then refreshed. Request
 * parameters combine the keyword, the page, the current user id and filter values read from saved
 * preferences when the request is sent.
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
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SearchBattleAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class TopSearchFragment : Fragment() {
    /**
     * Built in onCreate, which the fragment lifecycle runs before onCreateView, so the adapter and
     * getParams can dereference it with !!; it stays null if no context was attached.
     */
    internal var session: SessionManager? = null
    /**
     * The same list instance is handed to the adapter, so rows appended here appear once
     * notifyDataSetChanged is called.
     */
    private var searchBattleList: ArrayList<Battle>? = null
    private var battleAdapter: SearchBattleAdapter? = null
    /**
     * Fallback value passed when reading the saved country filter in getParams.
     */
    internal var defaultCountryValue = "Select country"
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var isLoadMore: Boolean = false
    /**
     * Starts as an empty string, so a fragment opened without a search intent sends an empty
     * keyword.
     */
    internal var queryKeyword: String? = ""
    internal var pBar: ProgressBar? = null
    private var linearNoBattles: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        session = context?.let {
            SessionManager(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_top_search, container, false)

        // The keyword is replaced only when the activity was started with ACTION_SEARCH.
        if (Intent.ACTION_SEARCH == requireActivity().intent.action) {
            queryKeyword = requireActivity().intent.getStringExtra(SearchManager.QUERY)
        }


        linearNoBattles =  rootView.findViewById(R.id.linear_nolatest_battles) as ConstraintLayout
        pBar = rootView.findViewById<ProgressBar>(R.id.progressBar) as ProgressBar
        // A new list is created on each view creation, so a recreated view starts with no results
        // and reloads page 0.
        searchBattleList = ArrayList()
        battleAdapter = context?.let {
            SearchBattleAdapter(it, searchBattleList!!, session!!)
        }
        val mLayoutManager = LinearLayoutManager(context)
        val mRecyclerView = rootView.findViewById(R.id.search_view) as RecyclerView
        with(mRecyclerView) {
            layoutManager = mLayoutManager
            itemAnimator = DefaultItemAnimator()
            adapter = battleAdapter
        }

        // The page from the listener is shifted by one before the request. A passed 1 requests
        // page 2, while a passed 0 gives 1, which fails the check and sends nothing.
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val currentPage = page + 1
                if (currentPage > 1) {
                    loadSearchData(false, currentPage)
                    isLoadMore = true
                }
            }
        }

        mRecyclerView.addOnScrollListener(scrollListener!!)
        // The initial load uses page 0 and isRefresh false, so the progress bar is shown until the
        // response arrives.
        loadSearchData(false, 0)

        return rootView
    }

    /**
     * isRefresh true skips the progress bar and clears the adapter before new rows are added. page
     * is sent to the server and reused by the retry action.
     */
    internal fun loadSearchData(isRefresh: Boolean, page: Int) {
        if (!isRefresh) {
            pBar?.visibility = View.VISIBLE
        }

        val strReq = object : StringRequest(Request.Method.POST, AppConfig.URL_SEARCH, Response.Listener { response ->
            if (!isRefresh) {
                pBar?.visibility = View.GONE
            }

            if (isRefresh) {
                battleAdapter?.clear()
            }

            try {
                Log.i("tagconvertstr", "[$response]")
                val jObj = JSONObject(response)
                // When the server reports an error, no rows are added, but the empty-state check
                // and adapter refresh below still run.
                val error = jObj.getBoolean("error")

                if (!error) {
                    val results = jObj.getJSONArray("battles")
                    for (i in 0 until results.length()) {
                        val obj = results.getJSONObject(i)
                        // For example, userId 7, userUniqueId "ab" and avatarLink "p.jpg" give
                        // URL_PATH_USER + "7_ab/7_p.jpg". An empty avatarLink yields an empty URL.
                        val avatarUrl = if (obj.getString("avatarLink") != "") AppConfig.URL_PATH_USER + obj.getInt("userId") + "_" + obj.getString("userUniqueId") + "/" + obj.getInt("userId") + "_" + obj.getString("avatarLink") else ""

                        // Each side's share is computed by Helper from that side's vote count
                        // against votes_count.
                        val percent_sideone = Helper.getPercentageValues(obj.getString("vote_sideone_count"), obj.getString("votes_count"))
                        val percent_sidetwo = Helper.getPercentageValues(obj.getString("vote_sidetwo_count"), obj.getString("votes_count"))
                        val pickValue = obj.getString("pickValue")

                        // currentUserPick "1" or "2" marks that side as selected and sets
                        // currentuserpick to 1; any other value leaves "0" and 0.
                        var currentselected = "0"
                        var currentuserpick = 0
                        if (obj.getString("currentUserPick") == "1") {
                            currentselected = "1"
                            currentuserpick = 1
                        }
                        if (obj.getString("currentUserPick") == "2") {
                            currentselected = "2"
                            currentuserpick = 1
                        }

                        // Any missing key throws JSONException and ends the loop. Rows already
                        // appended stay in the list, but the empty-state update and
                        // notifyDataSetChanged below are skipped.
                        searchBattleList!!.add(Battle(obj.getInt("battleId"), obj.getString("battleUid"), obj.getInt("userId"), obj.getString("userUniqueId"), obj.getString("first_name") + " " + obj.getString("last_name"), avatarUrl, obj.getString("title"), obj.getString("name"), obj.getString("creation_date"),
                                obj.getString("date_after_extend"), obj.getString("end_date"), obj.getString("first_statement"), obj.getString("second_statement"), obj.getString("first_image"), obj.getString("second_image"), obj.getInt("votes_count"), obj.getInt("replies_count"), false, obj.getInt("status"), obj.getString("topicName"), obj.getString("topicImg"), obj.getString("topicId"), currentselected, currentuserpick, percent_sideone, percent_sidetwo, obj.getString("vote_sideone_count"), obj.getString("vote_sidetwo_count"), obj.getString("battles_permission_id"), "", obj.getString("type"), pickValue, obj.getString("lifeTime")))
                    }
                }

                // Runs after parsing so the empty-state view reflects the whole accumulated list,
                // not just this page.
                updateEmptyActivityLayout()
                battleAdapter?.notifyDataSetChanged()

            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            val errorMessage = if (error != null) Helper.volleyHandlerErrors(error) else null
            activity?.let {
                // Retry re-sends the same page as a non-refresh load.
                Helper.showSnackBar(it, errorMessage, Snackbar.LENGTH_LONG, "action", requireActivity().resources.getString(R.string.lbl_retry), View.OnClickListener { loadSearchData(false, page) })
            }
            // Hidden on every error, including refresh loads, which never showed it.
            pBar?.visibility = View.GONE
        }) {
            /**
             * Passing user parameters to our server
             */
            override fun getParams(): Map<String, String> {
                // getParams is called when Volley builds the request body, so filter choices saved
                // before that moment apply to this request.
                val getTopicSelectionItem = Helper.loadPrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX, defaultValue)
                val getCountrySelectionItem = Helper.loadSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)
                val getTimeSelectionItem = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                val params = HashMap<String, String>()

                //This is for search
                params["post_type"] = "search_query"
                params["keyword"] = queryKeyword!!
                params["search_type"] = "search_battle"

                params["battle_type"] = "top"
                params["page"] = page.toString()
                params["current_user_id"] = session!!.userId.toString()
                // The saved topic index is sent one higher: index 0 is sent as "1". A null result
                // is sent as the text "null".
                params["topic"] = (getTopicSelectionItem?.plus(1)).toString()
                // The country parameter is left out entirely when the preference lookup returns
                // null.
                if (getCountrySelectionItem != null) {
                    params["country"] = getCountrySelectionItem
                }
                params["time"] = getTimeSelectionItem.toString()

                return params
            }

        }

        strReq.setShouldCache(false)
        val socketTimeout = 0

        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Response caching is off, and the policy uses an initial timeout of 0 ms with Volley's
        // default retry count and backoff multiplier.
        strReq.retryPolicy = policy

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_search_battle")
    }

    /**
     * The view is hidden first, then shown only when no battles have been loaded so far.
     */
    private fun updateEmptyActivityLayout() {
        linearNoBattles?.visibility = View.GONE
        if (searchBattleList!!.size == 0) {
            linearNoBattles?.visibility = View.VISIBLE
        } else {
            linearNoBattles?.visibility = View.GONE
        }
    }

    /**
     * Preference key pairs for the country, topic and time filters read in getParams. defaultValue
     * is the fallback topic index.
     */
    companion object {

        private val TAG = "TopSearchFragment"
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        private val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        val defaultValue = 0
        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_SEARCHRESULT"
    }
}
