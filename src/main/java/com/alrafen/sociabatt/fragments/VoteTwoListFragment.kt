/*
 * Shows a paged list of users who voted on side two of a battle. onCreateView reads the battle id
 * from the activity intent, binds the adapter to a shared voteList and requests page 0, and the
 * endless scroll listener requests later pages. Each page is a POST built by VoteTwoListRequest.
 * Its success lambda parses the JSON votes into User rows appended to voteList, while
 * VoteTwoListErrorListener handles failures. pBar is shown for each request and hidden on either
 * outcome.
 */
package com.alrafen.sociabatt.fragments

import android.content.Intent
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
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.VoteListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VoteTwoListFragment : Fragment() {
    private var voteList: MutableList<User>? = null
    private var adapter: VoteListAdapter? = null
    private var scrollListener:EndlessRecyclerViewScrollListener? = null
    var pBar: ProgressBar? = null
    var session: SessionManager? = null
    var battleId: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null without a context, and VoteTwoListRequest dereferences session with !!, so
        // building the request body would throw then.
        session = context?.let { SessionManager(it) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_vote_two_list, container, false)
        val intent:Intent = requireActivity().intent
        val extras = intent.extras
        if (extras != null) {
            // Without extras, battleId stays null and is sent as the battle_id parameter.
            battleId = extras.getString("battle_id")
        }
        pBar = rootView.findViewById(R.id.progressBar)
        voteList = ArrayList()
        // The adapter holds the same voteList instance, so appended rows appear after
        // notifyDataSetChanged. If context or session is null, the adapter stays null and every
        // adapter?. call does nothing.
        adapter = context?.let { session?.let { it1 -> VoteListAdapter(it, it1, voteList!!) } }
        val layoutManager:LinearLayoutManager = LinearLayoutManager(context)
        val recyclerView: RecyclerView = rootView.findViewById(R.id.follow_view)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        scrollListener = object :EndlessRecyclerViewScrollListener(layoutManager){
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Loads only when the listener reports a page above 0; for example, page 1
                // requests page 2. Page 0 is requested directly below instead.
                val currentPage: Int = page + 1
                if (currentPage > 1)
                    loadVoteTwoList(currentPage)
            }

        }
        recyclerView.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
        loadVoteTwoList(0)
        return rootView
    }

    fun loadVoteTwoList(page: Int) {
        pBar?.visibility = View.VISIBLE
        val sendVoteTwoListRequest: StringRequest = VoteTwoListRequest(
                this,
                page,
                Request.Method.POST,
                AppConfig.URL_VOTES,
                { response ->
                    Log.i("voteStaus", "[$response]")
                    pBar?.visibility = View.GONE
                    try {
                        val jObj = JSONObject(response)
                        // A missing "error" key throws JSONException, so the catch runs and no
                        // rows are added.
                        val error:Boolean = jObj.getBoolean("error")
                        // Check for error node in json
                        if (!error) {
                            val votes:JSONArray = jObj.getJSONArray("votes")
                            val jLen: Int = votes.length()
                            for (i in 0 until jLen) {
                                val oneVote:JSONObject = votes.getJSONObject(i)
                                var avatarImage = ""
                                if (oneVote.getString("avatar_link") != "") {
                                    // Example: user_id 7, uid "ab" and avatar_link "x.jpg" give
                                    // URL_PATH_USER + "7_ab/7_x.jpg". An empty avatar_link leaves
                                    // avatarImage as "".
                                    avatarImage =
                                            AppConfig.URL_PATH_USER + oneVote.getInt("user_id") + "_" + oneVote.getString(
                                                    "uid"
                                            ) + "/" + oneVote.getInt("user_id") + "_" + oneVote.getString(
                                                    "avatar_link"
                                            )
                                }
                                // Rows are appended and never cleared, so pages accumulate, and
                                // loading the same page again adds its rows a second time.
                                voteList!!.add(
                                        User(oneVote.getInt("user_id"),
                                                "",
                                                oneVote.getString("first_name"),
                                                oneVote.getString("last_name"),
                                                oneVote.getString("username"),
                                                "",
                                                avatarImage,
                                                oneVote.getString("status"),
                                                "",
                                                oneVote.getInt("followers_count"),
                                                oneVote.getInt("following_count")
                                        )
                                )
                            }
                        }
                        // This runs even when error is true. If a JSONException is thrown partway,
                        // rows added before it stay in voteList and the catch notifies the adapter.
                        adapter?.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        adapter?.notifyDataSetChanged()
                    }
                },
                VoteTwoListErrorListener(this, page)
        )
        // The arguments are an initial timeout of 0, one retry and a backoff multiplier of 1.0.
        // With caching off, every page request goes to the network.
        sendVoteTwoListRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        sendVoteTwoListRequest.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(sendVoteTwoListRequest, "load_votes_list")
    }

    companion object {
        private const val TAG = "VoteTwoFragement"
    }
}
