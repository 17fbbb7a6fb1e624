/*
 * Runs a people search for the keyword carried by the host activity's search intent and shows the
 * matching users in a scrolling list. Each request is a Volley POST whose JSON reply is parsed
 * into User objects and appended to a list that the adapter shares, after which the adapter is
 * notified and the empty-state layout is updated. Scrolling near the end asks for further pages
 * through the same loader. onCreate must run before any request is built, because the request
 * parameters read the session it creates.
 */
package com.alrafen.sociabatt.fragments

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SearchUserAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class PeopleSearchFragment : Fragment() {
    private var linearNoBattles: LinearLayout? = null
    private var pBar: ProgressBar? = null
    private var isLoadMore = false
    /**
     * This same list instance is handed to the adapter, so rows must be added to it in place
     * rather than replacing it.
     */
    private var searchUserList: MutableList<User>? = null
    private var userAdapter: SearchUserAdapter? = null
    var session: SessionManager? = null
    /**
     * Stays an empty string unless the activity was started with ACTION_SEARCH; getParams
     * dereferences it with !!, so a null QUERY extra would throw when the request is built.
     */
    var queryKeyword: String? = ""
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Left null when the fragment has no context; getParams also dereferences it with !!.
        session = context?.let { SessionManager(it) }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_people_search, container, false)
        val intent = activity!!.intent
        if (intent.action == Intent.ACTION_SEARCH) {
            queryKeyword = activity!!.intent.getStringExtra(SearchManager.QUERY)
        }

        linearNoBattles = rootView.findViewById(R.id.linear_noPeople_battles)
        pBar = rootView.findViewById(R.id.progressBar)

        searchUserList = ArrayList()
        userAdapter = SearchUserAdapter(searchUserList as ArrayList<User>)
        val mLayoutManager = LinearLayoutManager(this.context)
        val mRecyclerView = rootView.findViewById<View>(R.id.search_view) as RecyclerView
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.adapter = userAdapter

        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Shifts the listener's page by one, so page 1 requests page 2 and page 0 becomes
                // 1 and is skipped, since the first page is already loaded from onCreateView.
                val pageNum = page + 1
                if (pageNum > 1) {
                    loadSearchData(false, pageNum)
                    isLoadMore = true
                }

            }
        }

        mRecyclerView.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)

        // Initial load with page 0; passing false for isRefresh shows the progress bar and appends
        // to the list instead of clearing it.
        loadSearchData(false, 0)

        return rootView
    }


    /**
     * isRefresh decides both whether the progress bar is toggled and whether the list is cleared
     * before the new rows are added; with false, each page's rows are appended after the earlier
     * ones.
     */
    private fun loadSearchData(isRefresh: Boolean, page: Int) {
        if (!isRefresh) {
            if (pBar != null) {
                pBar!!.visibility = View.VISIBLE
            }
        }

        val strReq = object : StringRequest(Request.Method.POST, AppConfig
                .URL_SEARCH, Response.Listener { response ->
            if (!isRefresh) {
                if (pBar != null) {
                    pBar!!.visibility = View.GONE
                }
            }
            if (isRefresh) {
                searchUserList!!.clear()
            }
            try {
                val jObj = JSONObject(response)
                // When the server sets the error flag, no rows are added, but the empty-state
                // check and adapter refresh still run.
                if (!jObj.getBoolean("error")) {
                    val jsonArray = jObj.getJSONArray("users")
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val jo = jsonArray.getJSONObject(i)
                        // Builds the avatar URL from a folder named userId_userUniqueId plus the
                        // file userId_avatarLink; for userId 7, uniqueId "ab" and avatarLink
                        // "p.jpg" it gives URL_PATH_USER + "7_ab/7_p.jpg". An empty avatarLink
                        // yields an empty URL.
                        val avatarLink: String = if (jo.getString("avatarLink") != "") {
                            AppConfig.URL_PATH_USER + jo.getInt("userId") + "_" + jo.getString("userUniqueId") +
                                    "/" + jo.getInt("userId") + "_" + jo.getString("avatarLink")
                        } else "";
                        val status = jo.getString("status")
                        searchUserList!!.add(User(
                                jo.getInt("userId"),
                                "",
                                jo.getString("first_name"),
                                jo.getString("last_name"),
                                jo.getString("username"),
                                jo.getString("bio"),
                                avatarLink,
                                status,
                                ""
                        ))

                    }
                }
                // A missing key throws JSONException before this point, so rows already added stay
                // in the list but this update and the adapter notification are skipped for that
                // reply.
                updateEmptyActivityLayout()

                if(userAdapter != null) {
                    userAdapter!!.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            var message: String? = null
            // With a null error the snackbar is shown with a null message.
            if (error != null) {
                message = Helper.volleyHandlerErrors(error)
            }
            activity?.let {
                Helper.showSnackBar(it, message, Snackbar.LENGTH_LONG, "action", activity!!.resources.getString(R.string.lbl_retry)) {
                    //Action to be done on retry
                }
            }
            // Hides the progress bar on failure whatever the isRefresh value.
            if (pBar != null) {
                pBar!!.visibility = View.GONE
            }
        }) {
            // Volley calls this when it builds the POST body; page is the value captured from the
            // loadSearchData call.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["post_type"] = "search_query"
                params["keyword"] = queryKeyword!!
                params["search_type"] = "search_people"
                params["page"] = page.toString()
                params["battle_type"] = "people"
                params["current_user_id"] = session!!.userId.toString()
                return params
            }
        }


        // Turns off response caching so every page is fetched from the server.
        strReq.setShouldCache(false)


        // If getInstance returns null, the safe call skips queuing and no request is sent.
        AppController.getInstance()?.addToRequestQueue(strReq, "req_search_battle")
    }


    private fun updateEmptyActivityLayout() {
        if (linearNoBattles != null) {
            // Hidden first, then shown only when the list is empty, so a search with no results
            // shows the empty-state layout.
            linearNoBattles!!.visibility = View.GONE
        }
        if (searchUserList!!.size == 0) {
            linearNoBattles?.visibility = View.VISIBLE
        } else {
            linearNoBattles?.visibility = View.GONE
        }
    }

    companion object {
        private val TAG = "PeopleSearchFragment"
    }


}
