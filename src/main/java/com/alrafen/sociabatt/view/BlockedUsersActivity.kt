/*
 * Shows the blocked users of the signed-in user as a paged list. onCreate wires a RecyclerView to
 * a BlockedUsersAdapter that shares usersList, then requests the first page; an endless scroll
 * listener requests the following pages. Each page comes from a Volley POST whose response appends
 * User objects to usersList and notifies the adapter. A shimmer placeholder and progress bar are
 * shown while loading. showLoadedList hides them and lets the empty-state layout reflect whether
 * anything was loaded.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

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
import com.alrafen.sociabatt.adapter.BlockedUsersAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

open class BlockedUsersActivity : BaseActivity() {
    /// Session Manager Class
    private var session: SessionManager? = null
    /// Json arrays
    private var usersList: MutableList<User>? = null
    // RecyclerView
    private var recyclerView: RecyclerView? = null
    /**
     * Holds the same list object as usersList, so every append to usersList must be followed by a
     * notify call before the rows appear.
     */
    private var adapter: BlockedUsersAdapter? = null
    protected var scrollListener: EndlessRecyclerViewScrollListener? = null
    /// loader
    private var pBar: ProgressBar? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearLayoutShimmer: LinearLayout? = null
    private var linearNoUserBlocked: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)
        /// init Shimmer layout
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        /// init Recycler View
        recyclerView = findViewById(R.id.blocked_users_view)
        //// init no user blocked layout
        linearNoUserBlocked = findViewById(R.id.linear_no_user_blocked)
        /// setup action bar
        setupActionBar()
        /// session
        session = SessionManager(applicationContext)
        pBar = findViewById<View>(R.id.progressBar) as ProgressBar

        // RecyclerView data
        usersList = ArrayList()
        adapter = BlockedUsersAdapter(this@BlockedUsersActivity, session!!, usersList as ArrayList<User>)
        val mLayoutManager = LinearLayoutManager(this@BlockedUsersActivity)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.addItemDecoration(DividerItemDecoration(this@BlockedUsersActivity, DividerItemDecoration.VERTICAL))
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        /// on Scroll listener
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // don't load for first page, it will be loaded in onCreate
                val currentPageIndex = page + 1
                if (currentPageIndex > 1)
                    LoadBlockedUsers(currentPageIndex)
            }
        }
        recyclerView!!.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)

        /// load users
        LoadBlockedUsers(0)
    }

    /**
     * Setup Action Bar
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /*
    OnClick NavigationIcon Action
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
    /**
     * Load blocked users
     */
    fun LoadBlockedUsers(page: Int) {
        // The loading indicators are shown before every request, including retries and later
        // pages, not only the first load.
        if (pBar != null)
            pBar!!.visibility = View.VISIBLE
        if (mShimmerViewContainer != null)
            mShimmerViewContainer!!.startShimmer()
        if (linearLayoutShimmer != null)
            linearLayoutShimmer!!.visibility = View.VISIBLE
        val strRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_USERPROFILE,
                Response.Listener<String> { response ->
                    if (pBar != null)
                        pBar!!.visibility = View.GONE
                    // The list is revealed only after SHIMMER_LOAD_TIME milliseconds, so the
                    // shimmer stays up at least that long. By the time this runs, the parsing
                    // below has already filled usersList on the same thread.
                    Handler().postDelayed({ showLoadedList() }, AppConfig.SHIMMER_LOAD_TIME.toLong())
                    try {
                        val jObj = JSONObject(response)
                        val isError = jObj.getBoolean("error")
                        // When error is true nothing is added, but the adapter is still notified
                        // and the delayed showLoadedList still runs.
                        if (!isError) {
                            val userArray = jObj.getJSONArray("users")
                            for (i in 0 until userArray.length()) {
                                val user = userArray.getJSONObject(i)
                                var userImageUrl = ""
                                // An empty avatar_link leaves the image URL empty. Otherwise, for
                                // follower_id 5, follower_Uid "ab" and avatar_link "p.jpg", the
                                // URL is URL_PATH_USER followed by "5_ab/5_p.jpg".
                                if (user.getString("avatar_link") != "") {
                                    userImageUrl = (AppConfig.URL_PATH_USER + user.getInt("follower_id") + "_"
                                            + user.getString("follower_Uid") + "/"
                                            + user.getInt("follower_id") + "_"
                                            + user.getString("avatar_link"))
                                }
                                // follower_id becomes the user id, and the User fields not sent by
                                // this response are filled with empty strings.
                                usersList!!.add(User(user.getInt("follower_id"), "",
                                        user.getString("first_name"), user.getString("last_name"),
                                        user.getString("username"), "", userImageUrl, "", ""))
                            }
                        }
                        adapter?.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
            // error in getting json
            Log.e(TAG, " Error: " + error.message)
            if (pBar != null)
                pBar!!.visibility = View.GONE
            // On failure the shimmer is removed at once, without the SHIMMER_LOAD_TIME delay used
            // on success.
            showLoadedList()
            val message = Helper.volleyHandlerErrors(error)
            // Retry asks for the same page again.
            Helper.showSnackBar(this@BlockedUsersActivity, message, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                LoadBlockedUsers(page)
            })
        }) {
            // Volley calls this when it builds the request body. page is the value captured for
            // this call, while the uid is read from session at that moment.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Posting parameters to post url
                params["post_type"] = "read_blocked_users"
                params["uid"] = session!!.userId.toString()
                params["page"] = page.toString()
                return params
            }
        }

        // Adding request to request queue
        strRequest.setShouldCache(false)
        strRequest.setRetryPolicy(DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The tag groups these requests in the shared queue. If getInstance() returns null, the
        // safe call skips it and no request is sent.
        AppController.getInstance()?.addToRequestQueue(strRequest, "req_blocked_users")
    }

    /** Ends the loading shimmer and shows the list, or its empty layout when nobody is blocked. */
    private fun showLoadedList() {
        if (linearLayoutShimmer != null)
            linearLayoutShimmer!!.visibility = View.GONE
        if (recyclerView != null)
            recyclerView!!.visibility = View.VISIBLE
        if (mShimmerViewContainer != null)
            mShimmerViewContainer!!.stopShimmer()
        if (linearNoUserBlocked != null && usersList != null)
            Helper.updateEmptyActivityLayout(linearNoUserBlocked!!, usersList!!)
    }

    companion object {
        const val TAG = "BlockedUsersActivity"
    }
}
