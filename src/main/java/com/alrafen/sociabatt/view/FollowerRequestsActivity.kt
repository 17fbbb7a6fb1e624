/*
 * Shows the signed-in user's pending follower requests in a paged list fetched from the server.
 * onCreate binds the RecyclerView to an adapter that shares one mutable user list, adds an
 * endless-scroll listener that requests further pages, and asks for page 0 straight away. Each
 * load shows a shimmer placeholder, sends a Volley POST, appends the parsed users to the shared
 * list and notifies the adapter. A delayed task then hides the shimmer and updates the empty-state
 * layout, while a failed request shows a snackbar and brings the list back at once.
 */
package com.alrafen.sociabatt.view

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.os.Handler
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
import com.alrafen.sociabatt.adapter.FollowerRequestsAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

open class FollowerRequestsActivity : BaseActivity() {
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter holds this same list; responses only append to it, so items from successive
     * pages build up and nothing clears them.
     */
    private var followerRequestsList: MutableList<User>? = null
    private var adapter: FollowerRequestsAdapter? = null
    private var session: SessionManager? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    protected var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var linearLayoutShimmer: LinearLayout? = null
    var linearNoFollowRequests: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follower_requests)
        setupActionBar()
        session = SessionManager(applicationContext)
        mShimmerViewContainer = findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById<LinearLayout>(R.id.linear_shimmer_view_container)
        linearNoFollowRequests = findViewById<LinearLayout>(R.id.linear_no_request_sent)
        val context: Context = this@FollowerRequestsActivity
        followerRequestsList = ArrayList()
        // The adapter gets the list instance itself, so rows added later appear once the adapter
        // is notified.
        adapter = FollowerRequestsAdapter(context, session!!, followerRequestsList)
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView = findViewById<RecyclerView>(R.id.follower_requests)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Shifts the listener's page by one, and the check below skips the result 1: a
                // reported page 0 gives 1 and loads nothing, while page 1 requests page 2.
                val nextPage = page + 1
                if (nextPage > 1) {
                    loadFollowerRequests(nextPage)
                }
            }
        }
        recyclerView?.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
        // Initial request; later pages come only from the scroll listener.
        loadFollowerRequests(0)
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Every call, including later pages, hides the list behind the shimmer until the delayed task
     * or the error listener shows it again.
     */
    private fun loadFollowerRequests(page: Int) {
        mShimmerViewContainer?.startShimmer()
        linearLayoutShimmer?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
        val strReq: StringRequest = object : StringRequest(
            Request.Method.POST, AppConfig.URL_NOTIFICATIONS,
            object : Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    // Runs after SHIMMER_LOAD_TIME milliseconds, but the parsing below runs at
                    // once, so the list is filled before it is shown and the empty-state check
                    // sees this response's items.
                    Handler().postDelayed({
                        linearLayoutShimmer?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                        mShimmerViewContainer?.stopShimmer()
                        followerRequestsList?.let {
                            linearNoFollowRequests?.let { it1 ->
                                Helper.updateEmptyActivityLayout(
                                        it1,
                                        it
                                )
                            }
                        }
                    }, AppConfig.SHIMMER_LOAD_TIME.toLong())
                    // A JSONException stops parsing at the failing entry; rows added before it
                    // stay in the list, but the adapter is not notified for them.
                    try {
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")
                        // When "error" is true nothing is added, yet the adapter is still
                        // notified.
                        if (!error) {
                            val usersRequest = jObj.getJSONArray("users_requests")
                            for (i in 0 until usersRequest.length()) {
                                val obj: JSONObject = usersRequest.getJSONObject(i)
                                var avatarUrl: String = ""
                                // An avatar URL is built only for a non-empty avatar_link; for
                                // example, userId 7, userUniqueId "abc" and avatar_link "p.jpg"
                                // give URL_PATH_USER + "7_abc/7_p.jpg".
                                if (obj.getString("avatar_link") != "") {
                                    avatarUrl = AppConfig.URL_PATH_USER + obj.getInt("userId") + "_" + obj.getString("userUniqueId") + "/" + obj.getInt("userId") + "_" + obj.getString("avatar_link")
                                }
                                val status = obj.getString("status")
                                // The second and last User arguments are filled with empty
                                // strings, and status is taken straight from the response.
                                followerRequestsList!!.add(User(obj.getInt("userId"), "", obj.getString("first_name"), obj.getString("last_name"), obj.getString("username"), obj.getString("bio"), avatarUrl, status, ""))
                            }
                        }
                        // Rebinds the whole list instead of only the inserted range.
                        adapter?.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        // JSON error
                        e.printStackTrace()
                    }
                }
            },
            object : Response.ErrorListener {
                // The error path has no delay and does not update the empty-state layout.
                override fun onErrorResponse(error: VolleyError) {
                    Log.e(TAG, " Error: " + error.message)
                    val errorMsg = Helper.volleyHandlerErrors(error)
                    Helper.showSnackBar(this@FollowerRequestsActivity, errorMsg, Snackbar.LENGTH_LONG, "action", "") { }
                    mShimmerViewContainer?.stopShimmer()
                    linearLayoutShimmer?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                }
            }
        ) {
            // Sent as form fields: the post type, the page number as text, and the session's user
            // id.
            override fun getParams(): Map<String, String> =
                    hashMapOf(
                            "post_type" to "read_follower_requests",
                            "page" to page.toString(),
                            "current_user_id" to session!!.userId.toString()
                    )
        }
        // Caching is off, so every page is fetched from the server.
        strReq.setShouldCache(false)
        // The first argument is the initial timeout in milliseconds, set to 0 here; the retry
        // count and backoff multiplier keep Volley's defaults.
        strReq.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Adding request to request queue
        AppController.instance?.addToRequestQueue(strReq, "req_follower_requests")
    }

    companion object {
        /**
         * Tag for the error log in onErrorResponse.
         */
        private const val TAG = "FollowerReqtsActivity"
    }
}
