/*
 * Shows the users that a given profile follows, fetched page by page from the server with Volley
 * POST requests. onCreate wires a RecyclerView to a FollowAdapter that shares followingList, runs
 * a timed shimmer placeholder and requests page 0; the endless scroll listener then requests later
 * pages. Each successful response appends parsed User objects to the shared list, tells the
 * adapter to redraw and writes the total count into the action bar title. A failed request shows a
 * snackbar whose retry action asks for the same page again.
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
import com.android.volley.VolleyError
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The profile id comes from the "user_id" intent extra and is read twice: once for the adapter in
 * onCreate and again in each request's getParams.
 */
class FollowingActivity : BaseActivity() {
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter gets this same list instance, so loadFollowing only appends to it and then calls
     * notifyDataSetChanged; pages accumulate and the list is never cleared.
     */
    private var followingList: MutableList<User>? = null
    private var adapter: FollowAdapter? = null
    /**
     * Set in setupActionBar before the first request, so responses can write the following count
     * into its title.
     */
    var actionBar: ActionBar? = null
    var session: SessionManager? = null
    var pBar: ProgressBar? = null
    private var linearLayoutShimmer: LinearLayout? = null

    var isLoadMore = false
    var scrollListener: EndlessRecyclerViewScrollListener? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    /**
     * Order matters here: the list exists before the adapter that shares it, setupActionBar runs
     * before the first request that writes the title, and the scroll listener is attached before
     * page 0 is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        // Shimmer library by Facebook
        mShimmerViewContainer =
            findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout?
        linearLayoutShimmer =
            findViewById<View>(R.id.linear_shimmer_view_container) as LinearLayout?
        recyclerView = findViewById<View>(R.id.follow_view) as RecyclerView?
        if (linearLayoutShimmer != null) {
            linearLayoutShimmer!!.setVisibility(View.VISIBLE)
        }
        // After AppConfig.SHIMMER_LOAD_TIME milliseconds the placeholder is swapped for the list,
        // whether or not the first page has arrived by then.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (linearLayoutShimmer != null) {
                    linearLayoutShimmer!!.setVisibility(View.GONE)
                }
                if (recyclerView != null) {
                    recyclerView!!.setVisibility(View.VISIBLE)
                }
                if (mShimmerViewContainer != null) {
                    mShimmerViewContainer!!.stopShimmer()
                }
            }
        }, AppConfig.SHIMMER_LOAD_TIME.toLong())
        setupActionBar()
        session = SessionManager(applicationContext)
        pBar = findViewById<View>(R.id.progressBar) as ProgressBar?
        val userIdFollow: String? =
            if (getIntent().getExtras() != null) { // extract user id of the shown profile
                getIntent().getStringExtra("user_id")
            } else {
                ""
            }
        followingList = ArrayList()
        // Extras without "user_id" give a null id and leave the adapter null; missing extras give
        // an empty id, which still builds an adapter.
        adapter = if (userIdFollow != null) {
            FollowAdapter(this, session!!, followingList as ArrayList<User>, userIdFollow)
        } else {
            null
        }
        val itemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val mLayoutManager = LinearLayoutManager(this)
        if (recyclerView != null) {
            recyclerView!!.setLayoutManager(mLayoutManager)
        }
        if (recyclerView != null) {
            recyclerView!!.addItemDecoration(itemDecorator)
        }
        if (recyclerView != null) {
            recyclerView!!.setItemAnimator(DefaultItemAnimator())
        }
        if (recyclerView != null) {
            recyclerView!!.setAdapter(adapter)
        }
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Page 0 is loaded directly from onCreate, so here a reported page of 1 requests
                // page 2 and 2 requests 3; a reported page of 0 or less requests nothing.
                if (page + 1 > 1) {
                    loadFollowing(page + 1)
                    isLoadMore = true
                }
            }
        }
        if (recyclerView != null) {
            recyclerView!!.addOnScrollListener(scrollListener!!)
        }

        // loading first page
        loadFollowing(0)
    }

    /**
     * Function to get actionBar
     */
    private fun setupActionBar() {
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Function to load following
     * @param page page number to request
     */
    fun loadFollowing(page: Int) {
        // Showing progress bar before making http request
        pBar!!.visibility = View.VISIBLE
        // Creating volley request obj
        val postReq: StringRequest = object : StringRequest(
            Request.Method.POST,
            AppConfig.URL_USERPROFILE,
            object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    // hiding progress bar
                    pBar!!.visibility = View.GONE
                    // The response is read as a JSON object with an "error" flag; "following" and
                    // "following_count" are read only when that flag is false.
                    try {
                        val jObj = JSONObject(response)
                        val error: Boolean = jObj.getBoolean("error")
                        if (!error) {
                            val following: JSONArray = jObj.getJSONArray("following")
                            val followingCount: String = jObj.getString("following_count")

                            // set following count in title
                            if (actionBar != null) {
                                // The title is the localized following label, then " - ", then the
                                // server's count, so a count of 12 ends the title with " - 12".
                                actionBar!!.title =
                                    getApplicationContext().getResources().getString(R.string.lbl_following)
                                        .toString() + " - " + followingCount
                            }
                            for (i in 0 until following.length()) {
                                val followingObj = following.getJSONObject(i)
                                var avatarLink = ""
                                // The avatar path is built only when avatar_link is non-empty: for
                                // userId 7, userUniqueId "abc" and avatar_link "pic.jpg" it
                                // becomes URL_PATH_USER + "7_abc/7_pic.jpg"; otherwise it stays
                                // empty.
                                if (followingObj.getString("avatar_link") != "") {
                                    avatarLink =
                                        AppConfig.URL_PATH_USER + followingObj.getInt(
                                            "userId"
                                        )
                                            .toString() + "_" + followingObj.getString("userUniqueId") +
                                                "/" + followingObj.getInt("userId").toString() + "_" +
                                                followingObj.getString("avatar_link")
                                }
                                val isOnline: String = followingObj.getString("status")
                                // Fields that the response does not carry are passed as empty
                                // strings.
                                val user = User(
                                    followingObj.getInt("userId"),
                                    "",
                                    followingObj.getString("first_name"),
                                    followingObj.getString("last_name"),
                                    followingObj.getString("username"),
                                    followingObj.getString("bio"),
                                    avatarLink,
                                    isOnline,
                                    "",
                                    followingObj.getInt("followers_count"),
                                    followingObj.getInt("following_count")
                                )
                                followingList!!.add(user)
                            }
                        }
                        // This also runs when "error" is true, so the adapter redraws with the
                        // unchanged list.
                        adapter!!.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        // A malformed response skips the redraw, but users appended before the
                        // failing entry stay in the list.
                        e.printStackTrace()
                    }
                }
            },
            object : Response.ErrorListener {
                // The progress bar is hidden only after the snackbar is set up; tapping retry
                // calls loadFollowing again, which shows the bar once more.
                override fun onErrorResponse(error: VolleyError) {
                    Log.e(TAG, " Error: " + error.message)
                    val errorMsg = Helper.volleyHandlerErrors(error)
                    Helper.showSnackBar(
                        this@FollowingActivity,
                        errorMsg,
                        Snackbar.LENGTH_LONG,
                        "action",
                        getApplicationContext().getResources().getString(R.string.lbl_retry),
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // Retry asks for the page that failed.
                                loadFollowing(page)
                            }
                        })
                    // hiding progress bar
                    pBar!!.visibility = View.GONE
                }
            }) {
            /**
             * Passing some request getParams
             */
            override fun getParams(): Map<String, String> {
                // extract user id of the shown profile
                val userIdFollow: String? =
                    if (intent.extras != null) {
                        intent.getStringExtra("user_id")
                    } else {
                        ""
                    }
                // Volley encodes these values into the POST body as form fields, so "Content-Type"
                // here is a body parameter, not an HTTP header.
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_following"
                // uid is the profile id from the intent; it throws here if the extras lack
                // "user_id", because the id is then null.
                params["uid"] = userIdFollow!!
                params["page"] = page.toString()
                // current_user_id comes from the session, separate from the profile being viewed.
                params["current_user_id"] = session!!.getUserId().toString()
                params["Content-Type"] = "application/json"
                return params
            }
        }

        // disable volley cache
        postReq.setShouldCache(false)
        // disable default retry rule for timeout
        postReq.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(postReq, "req_following")
    }

    companion object {
        private const val TAG = "FollowingActivity"
    }
}
