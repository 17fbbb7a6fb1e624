/*
 * Shows a paged list of users fetched from the votes endpoint for one battle, with the request
 * always sending vote side "1". onCreateView reads the battle id from the hosting activity's
 * intent, wires a RecyclerView to an adapter that shares the voteList instance, and requests page
 * 0. The scroll listener asks loadVoteOneList for further pages. Each successful response appends
 * users to voteList and refreshes the adapter. A failed request offers a retry snackbar that
 * resends the same page.
 */
package com.alrafen.sociabatt.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.VoteListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class VoteOneListFragment : Fragment() {
    private var adapter: VoteListAdapter? = null
    private var voteList: MutableList<User>? = null
    var session: SessionManager? = null
    var pBar: ProgressBar? = null
    var battleId: String? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null if the fragment has no context here, and getParams later dereferences it with
        // !!.
        session = context?.let { it1 -> SessionManager(it1) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vote_one_list, container, false).also {
            // Must run before the first request so getParams sends the id. Without extras it stays
            // null and "battle_id" is sent as null.
            requireActivity().intent.extras?.let { extras -> battleId = extras.getString("battle_id") }
            pBar = it.findViewById(R.id.progressBar)
            voteList = ArrayList()
            // The adapter is handed the same list object that the response listener appends to, so
            // the new rows show after notifyDataSetChanged. If either context or session is null,
            // no adapter is created.
            adapter = context?.let { it1 -> session?.let { it2 -> VoteListAdapter(it1, it2, voteList as ArrayList) } }
            val linearLayoutManager = LinearLayoutManager(context)
            it.findViewById<RecyclerView>(R.id.follow_view).apply {
                layoutManager = linearLayoutManager
                addItemDecoration(
                    DividerItemDecoration(
                        context,
                        DividerItemDecoration.VERTICAL
                    )
                )
                itemAnimator = DefaultItemAnimator()
                adapter = this@VoteOneListFragment.adapter
                scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        // The callback's page is shifted by one: page 0 sends nothing, and page 1
                        // requests page "2".
                        if (page + 1 > 1) loadVoteOneList(page + 1)
                    }
                }
                addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
                // The first page is requested directly, after the scroll listener is attached.
                loadVoteOneList(0)
            }
        }
    }

    fun loadVoteOneList(page: Int) {
        // Hidden again in both the success and the error listener.
        pBar?.visibility = View.VISIBLE
        with(object :
            StringRequest(Method.POST, AppConfig.URL_VOTES, Response.Listener { response ->
                pBar?.visibility = View.GONE
                try {
                    val jObj = JSONObject(response)
                    val error = jObj.getBoolean("error")
                    // When "error" is true nothing is appended, but the adapter is still notified.
                    if (!error) {
                        val votes = jObj.getJSONArray("votes")
                        for (i in 0 until votes.length()) {
                            val obj = votes.getJSONObject(i)
                            // Rows are only appended, never cleared, so pages accumulate. The
                            // avatar URL is built as URL_PATH_USER +
                            // "<id>_<uid>/<id>_<avatar_link>": for user 7, uid "ab" and avatar
                            // "x.jpg" that gives "7_ab/7_x.jpg". It is left empty when avatar_link
                            // is empty.
                            voteList!!.add(
                                User(
                                    obj.getInt("user_id"),
                                    "",
                                    obj.getString("first_name"),
                                    obj.getString("last_name"),
                                    obj.getString("username"),
                                    "",
                                    if (obj.getString("avatar_link") != "") AppConfig.URL_PATH_USER + obj.getInt(
                                        "user_id"
                                    ) + "_" + obj.getString("uid") + "/" + obj.getInt("user_id") + "_" + obj.getString(
                                        "avatar_link"
                                    ) else "",
                                    obj.getString("status"),
                                    "",
                                    obj.getInt("followers_count"),
                                    obj.getInt("following_count")
                                )
                            )
                        }
                    }
                    adapter?.notifyDataSetChanged()
                } catch (e: JSONException) {
                    // If parsing fails partway, the users already added stay in the list, but the
                    // notify call above is skipped.
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e(TAG, " Error: " + error.message)
                val s = Helper.volleyHandlerErrors(error)
                // The snackbar is only shown while the fragment is attached, and its action
                // reloads the same page number.
                if (isAdded && activity != null)
                    Helper.showSnackBar(
                        requireActivity(), s, Snackbar.LENGTH_LONG,
                        "action", requireActivity().resources.getString(R.string.lbl_retry)
                    ) { loadVoteOneList(page) }
                pBar?.visibility = View.GONE
            }) {
            // These values are sent as POST form fields, and page carries the number passed to
            // loadVoteOneList.
            override fun getParams(): Map<String, String?> {
                return HashMap<String, String?>().apply {
                    put("post_type", "read_votes_list")
                    put("battle_id", battleId)
                    put("vote_side", "1")
                    put("current_user_id", session!!.userId.toString())
                    put("page", page.toString())
                }
            }
        }) {
            // The initial timeout is 0, and Volley's default retry count and backoff multiplier
            // are used.
            retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Caching is off, so every page request goes to the network.
            setShouldCache(false)
            // If getInstance returns null, the safe call skips the enqueue and the request is
            // never sent.
            AppController.getInstance()?.addToRequestQueue(this, "load_votes_list")
        }
    }

    companion object {
        private const val TAG = "VoteOneFragement"
    }
}
