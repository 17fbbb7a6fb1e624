/*
 * Searches image battles by keyword and shows the matches in a paged list fetched by POST from the
 * search endpoint. onCreateView takes the keyword from the host activity's search intent and
 * builds the RecyclerView over searchBattleList, which the adapter shares. It then attaches an
 * endless scroll listener and requests page 0. loadSearchData sends the keyword, page, current
 * user id and the saved topic, country and time filters. It parses the "battles" array into Battle
 * objects appended to that shared list, then toggles the empty-state layout. onCreate must run
 * first because the adapter and the request parameters both dereference the session it creates.
 */
package com.alrafen.sociabatt.fragments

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
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class ImagesSearchFragment : Fragment() {
    private var linearNoBattles: ConstraintLayout? = null

    private var battleAdapter: SearchBattleAdapter? = null

    private var pBar: ProgressBar? = null

    /**
     * The same list instance is handed to the adapter, so appending here and calling
     * notifyDataSetChanged is how results reach the screen; it stays null until onCreateView runs.
     */
    private var searchBattleList: ArrayList<Battle>? = null
    /**
     * Replaced by the "query" extra only when the host activity was started with ACTION_SEARCH;
     * otherwise the initial value is sent as the keyword.
     */
    var queryKeyword: String? = ""

    var session: SessionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Stays null if the fragment has no context yet; the adapter construction and getParams
        // both dereference it with !!.
        session = context?.let { SessionManager(it) }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.fragment_images_search, container, false)


        // Reads the host activity's intent, not fragment arguments, so every instance in that
        // activity searches the same keyword.
        if (Intent.ACTION_SEARCH == requireActivity().intent.action) {
            queryKeyword = requireActivity().intent.getStringExtra("query")
        }



        linearNoBattles = v.findViewById(R.id.linear_nolatest_battles)

        pBar = v.findViewById(R.id.progressBar)

        // A new list is created each time the view is built, so a recreated view starts empty and
        // older results are dropped.
        searchBattleList = ArrayList()

        battleAdapter =  context?.let { SearchBattleAdapter(it, searchBattleList!!, session!!)}

        val mLayoutManager = LinearLayoutManager(context)

        val rvBattles: RecyclerView = v.findViewById(R.id.search_view)

        rvBattles.layoutManager = mLayoutManager
        rvBattles.itemAnimator = DefaultItemAnimator()
        rvBattles.adapter = battleAdapter

        // adding scroll listener
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                Log.d(TAG, "onLoadMore: hello" + page + " total " + totalItemsCount)
                // Page 0 from the listener is filtered out because the first page is already
                // requested below; for example, a reported page 1 becomes a request for page 2.
                if (page + 1 > 1) {
                    loadSearchData(false, page + 1)
                    isLoadMore = true
                }
            }
        }

        scrollListener?.let { rvBattles.addOnScrollListener(it) }

        // Initial load with isRefresh false, so the progress bar is shown and existing items are
        // not cleared.
        loadSearchData(false, 0)

        return v

    }

    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    private var isLoadMore = false


    /**
     * Passed as the fallback to the country preference loader; whatever the loader returns is sent
     * as the country parameter.
     */
    var defaultCountryValue = "Select country"


    /**
     * With isRefresh true, the adapter is cleared before new items are appended and the progress
     * bar is left alone; with false, results are appended to what is already listed. nextPage is
     * sent as the "page" parameter.
     */
    private fun loadSearchData(isRefresh: Boolean, nextPage: Int) {

        if (!isRefresh) pBar?.visibility = View.VISIBLE
        val strReq: StringRequest = object : StringRequest(
            Request.Method.POST, AppConfig.URL_SEARCH,

            Response.Listener { response ->

                Log.d(TAG, "onResponse: $response")
                // Hides the bar only in the case where it was shown at the start of the request.
                if (!isRefresh) pBar?.visibility = View.GONE


                if (isRefresh) {
                    // Clearing happens before parsing, so a refresh whose response fails to parse
                    // leaves the list empty.
                    battleAdapter?.clear()
                }
                try {
                    Log.i("tagconvertstr", "[$response]")
                    val jObj = JSONObject(response)
                    // When the server flags an error, nothing is added, but the empty-state layout
                    // is still updated below.
                    val error: Boolean = jObj.getBoolean("error")
                    if (!error) {
                        val battleArray: JSONArray = jObj.getJSONArray("battles")
                        for (i in 0 until battleArray.length()) {
                            val battleObj = battleArray.getJSONObject(i)
                            var profileImgPath = ""
                            // The avatar path is built only for a non-empty avatarLink; for
                            // example, userId 7, userUniqueId "ab" and avatarLink "p.jpg" give
                            // URL_PATH_USER + "7_ab/7_p.jpg".
                            if (battleObj.getString("avatarLink") != "") profileImgPath =
                                AppConfig.URL_PATH_USER + battleObj.getInt("userId") + "_" + battleObj.getString(
                                    "userUniqueId"
                                ) + "/" + battleObj.getInt("userId") + "_" + battleObj.getString(
                                    "avatarLink"
                                )

                            // Each side's share is computed by Helper from that side's vote count
                            // and the total votes_count, both passed as strings.
                            val percentageSideOne =
                                Helper.getPercentageValues(battleObj.getString("vote_sideone_count"),
                                    battleObj.getString("votes_count"))

                            val percentageSideTwo =
                                Helper.getPercentageValues(

                                    battleObj.getString("vote_sidetwo_count"),
                                    battleObj.getString("votes_count"))
                            val pickBattleValue: String = battleObj.getString("pickValue")
                            var currentUserPickBattle: String? = "0"
                            var isRepliedBattle = 0
                            // Only "1" or "2" marks the battle as replied and records the chosen
                            // side; any other value keeps "0" and 0.
                            if (battleObj.getString("currentUserPick") == "1") {
                                isRepliedBattle = 1
                                currentUserPickBattle = "1"
                            }
                            if (battleObj.getString("currentUserPick") == "2") {
                                isRepliedBattle = 1
                                currentUserPickBattle = "2"
                            }
                            // Any missing key throws JSONException and stops the loop; items added
                            // before it stay in the list, but the adapter is not notified.
                            searchBattleList!!.add(Battle(battleObj.getInt("battleId"),
                                battleObj.getString("battleUid"),
                                battleObj.getInt("userId"),
                                battleObj.getString("userUniqueId"),
                                battleObj.getString("first_name") + " " + battleObj.getString("last_name"),
                                profileImgPath,
                                battleObj.getString("title"),
                                battleObj.getString("name"),
                                battleObj.getString("creation_date"),
                                battleObj.getString("date_after_extend"),
                                battleObj.getString("end_date"),
                                battleObj.getString("first_statement"),
                                battleObj.getString("second_statement"),
                                battleObj.getString("first_image"),
                                battleObj.getString("second_image"),
                                battleObj.getInt("votes_count"),
                                battleObj.getInt("replies_count"),
                                false,
                                battleObj.getInt("status"),
                                battleObj.getString("topicName"),
                                battleObj.getString("topicImg"),
                                battleObj.getString("topicId"),
                                currentUserPickBattle.toString(),
                                isRepliedBattle,
                                percentageSideOne,
                                percentageSideTwo,
                                battleObj.getString("vote_sideone_count"),
                                battleObj.getString("vote_sidetwo_count"),
                                battleObj.getString("battles_permission_id"),
                                "",
                                battleObj.getString("type"),
                                pickBattleValue,
                                battleObj.getString("lifeTime")))
                        }
                    }

                    // Reached only when the whole response parsed, so the empty state and the
                    // adapter refresh together.
                    updateEmptyActivityLayout()
                    battleAdapter?.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d(TAG, "sqlite  error : " + e.message)
                }
            },
            Response.ErrorListener { error: VolleyError? ->
                val errorMessage: String? =
                    error?.let { Helper.volleyHandlerErrors(it) }
             // The snackbar is shown only while the fragment is attached to an activity, with the
             // retry label as its action text.
             activity?.let {
                 Helper.showSnackBar(it, errorMessage, Snackbar.LENGTH_LONG, "action",
                     requireActivity().resources.getString(R.string.lbl_retry),
                     View.OnClickListener { v: View? -> })
             }
                // Hides the bar even for refresh requests, where it was never shown.
                pBar?.visibility = View.GONE
            }) {
            // Volley calls this while building the request body, so the saved filters are read
            // when the request is sent, not when it is created.
            override fun getParams(): Map<String, String> {
                val selectTopicPos =
                Helper.loadPrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX,KEYSHARED_SAVED_SPINNER_TOPIC_INDEX, defaultValue)
                val selectCountryPos = Helper.loadSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX,KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue)
                val selectBattlePos = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX,KEYSHARED_SAVED_RADIO_BUTTON_INDEX)

                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "search_query"
                params["keyword"] = queryKeyword!!
                params["search_type"] = "search_battle"
                params["battle_type"] = "image"
                params["page"] = nextPage.toString()
                params["current_user_id"] = session!!.userId.toString()
                // The saved topic index is shifted by one; a stored 0 is sent as "1", and a null
                // result is sent as the text "null".
                params["topic"] = selectTopicPos?.plus(1).toString()
                // The country parameter is left out entirely when the loader returns null.
                if (selectCountryPos != null) {
                    params["country"] = selectCountryPos
                }
                params["time"] = selectBattlePos.toString()


                return params
            }
        }
        // Caching is off so that each page and filter combination is fetched fresh from the
        // server.
        strReq.setShouldCache(false)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_search_battle")
    }



    private fun updateEmptyActivityLayout() {
        linearNoBattles?.visibility = View.GONE
        // The empty layout depends on the total across all loaded pages, not on the latest
        // response alone.
        if (searchBattleList!!.size == 0) {
            linearNoBattles?.visibility = View.VISIBLE
        } else {
            linearNoBattles?.visibility = View.GONE
        }
    }


    /**
     * Preference keys are scoped to search results and passed in KEY_/KEYSHARED_ pairs to the
     * Helper loaders; defaultValue is the topic fallback.
     */
    companion object {
        private const val TAG = "ImageSearchFragment"
        const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        const val defaultValue = 0
        const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_SEARCHRESULT"

    }
}
