/*
 * Shows a paged list of the followers of the user whose id arrives in the intent extra "user_id".
 * onCreate wires a RecyclerView to a FollowAdapter that shares followersList, shows a shimmer
 * placeholder for a fixed time, and requests the first page. Later pages are requested by the
 * endless scroll listener. loadFollowers posts a Volley request, turns the JSON reply into User
 * objects appended to followersList, puts the follower count in the action bar title and notifies
 * the adapter. On a network error, a snackbar offers a retry that requests the same page again.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.FollowAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class FollowersActivity : BaseActivity() {
    private var adapterSearch: FollowAdapter? = null

    protected var scrollListener : EndlessRecyclerViewScrollListener? =null
    /**
     * The adapter holds this same list, and loadFollowers only appends to it, so every loaded page
     * stays visible in load order.
     */
    private var followersList: MutableList<User>? = null
    private var recyclerView : androidx.recyclerview.widget.RecyclerView? = null
    var mShimmerViewContainer: com.facebook.shimmer.ShimmerFrameLayout? = null
    private var linearLayoutShimmer: LinearLayout? = null
    // Getter renamed to avoid clashing with Activity.getActionBar()
    @get:JvmName("getActionBar_2")
    var actionBar: ActionBar? = null
    var session: SessionManager? = null
    var pBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        recyclerView = findViewById(R.id.follow_view)
        // The shimmer hides after AppConfig.SHIMMER_LOAD_TIME milliseconds whether or not the
        // first reply has arrived yet.
        linearLayoutShimmer?.visibility = View.VISIBLE

        Handler().postDelayed({

            linearLayoutShimmer?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            mShimmerViewContainer?.stopShimmer()

        }, AppConfig.SHIMMER_LOAD_TIME)

        setupActionBar()
        session = SessionManager(applicationContext)

        pBar = findViewById(R.id.progressBar)
        var userId: String? = ""
        if (intent.extras != null) {
            userId = intent.getStringExtra("user_id")
        }
        followersList = ArrayList()
        // If getStringExtra returns null, the let block is skipped and adapterSearch stays null.
        adapterSearch = userId?.let { FollowAdapter(this,session!!, followersList as ArrayList<User>, it) }
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapterSearch

        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list

                val pageNo = page + 1
                // Page 0 maps to pageNo 1 and is skipped, because onCreate already requests the
                // first page with 0. Page 1 maps to pageNo 2, which is loaded.
                if (pageNo > 1) {
                    loadFollowers(pageNo)
                }
            }
        }

        recyclerView?.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener);

        loadFollowers(0)
    }

    private fun setupActionBar() {
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Loads a page of followers of the user passed in the intent.
     *
     * @param offset page number to load
     */
    fun loadFollowers(offset: Int) {
        // Both the success and the error listener hide the bar again.
        pBar!!.visibility = View.VISIBLE
        val strReq: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_USERPROFILE, Response.Listener { response ->
            pBar!!.visibility = View.GONE

            try {
                val jObj = JSONObject(response)
                // A true "error" flag adds nothing, but the adapter is still notified.
                val error = jObj.getBoolean("error")

                if (!error) {
                    val followers = jObj.getJSONArray("followers")
                    val followers_count = jObj.getString("followers_count")
                    // The title becomes the label, " - ", then the server's count string, e.g. a
                    // count of "12" gives "<label> - 12".
                    actionBar?.title = applicationContext.resources.getString(R.string.lbl_followers) + " - " + followers_count
                    for (i in 0 until followers.length()) {
                        val follower = followers.getJSONObject(i)
                        var avatar = ""
                        // The URL is built only for a non-empty avatar_link. For example, userId
                        // 7, userUniqueId "abc" and avatar_link "p.jpg" give URL_PATH_USER +
                        // "7_abc/7_p.jpg". Otherwise avatar stays "".
                        if (follower.getString("avatar_link") != "") {
                            avatar = AppConfig.URL_PATH_USER + follower.getInt("userId") + "_" + follower.getString("userUniqueId") + "/" + follower.getInt("userId") + "_" + follower.getString("avatar_link")
                        }
                        val status = follower.getString("status")
                        followersList!!.add(User(follower.getInt("userId"), "", follower.getString("first_name"), follower.getString("last_name"),
                                follower.getString("username"), follower.getString("bio"), avatar, status, "", follower.getInt("followers_count"), follower.getInt("following_count")))
                    }
                }
                // If parsing throws partway through, this call is skipped, though items added
                // before the failure stay in the list.
                adapterSearch!!.notifyDataSetChanged()
            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()

            }
        },
                Response.ErrorListener { error ->
                    Log.e(TAG, " Error: " + error.message)
                    // Helper.volleyHandlerErrors turns the Volley error into the text shown in the
                    // snackbar.
                    val error_msg = Helper.volleyHandlerErrors(error)
                    // Retry requests the same page again, and its results are added to whatever the
                    // list already holds.
                    Helper.showSnackBar(this@FollowersActivity, error_msg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { loadFollowers(offset) })
                    pBar!!.visibility = View.GONE

                }) {
            // Volley calls this when it sends the request, so user_id is read from the intent
            // again at that time.
            override fun getParams(): Map<String, String> {
                var userId: String? = ""
                if (intent.extras != null) {
                    userId = intent.getStringExtra("user_id")
                }
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_followers"
                params["uid"] = userId!!
                // The page number is sent exactly as passed in, e.g. 0 for the first call and 2
                // for the first scroll load.
                params["page"] = offset.toString()
                params["current_user_id"] = session!!.getUserId().toString()
                return params
            }
        }

        // With caching off, a repeated page request goes to the server again.
        strReq.setShouldCache(false)
        // Initial timeout of 0 ms, one retry, and a backoff multiplier of 1.
        strReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        // The request is tagged "req_followers" in the shared queue. The ?. means no request is
        // sent if getInstance returns null.
        AppController.getInstance()?.addToRequestQueue(strReq as Request<*>, "req_followers")
    }

    companion object {
        /**
         * Log tag used by the error listener.
         */
        private const val TAG = "FollowersActivity"
    }
}
