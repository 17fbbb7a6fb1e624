/*
 * Shows a scrolling list of users built from a paged POST request, with a shimmer placeholder
 * while each page loads. onCreate wires the views, an adapter over the shared requestList and a
 * scroll listener, then requests page 0. Each call to loadRequestsSent appends the parsed users to
 * that same list and refreshes the adapter, so pages accumulate rather than replace each other. A
 * failed request hides the loading views and offers a retry of the page that failed.
 */
package com.alrafen.sociabatt.view

import android.content.Context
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
import com.alrafen.sociabatt.adapter.RequestSentAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

class RequestSentActivity : BaseActivity() {
    private var actionBar: ActionBar? = null

    var recyclerView: RecyclerView? = null
    /**
     * The adapter is given this same list. loadRequestsSent only ever appends to it and then tells
     * the adapter to redraw.
     */
    var requestList: MutableList<User>? = null
    var session: SessionManager? = null

    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    var pBar: ProgressBar? = null
    var linearNoRequestSent: LinearLayout? = null
    var linearLayoutShimmer: LinearLayout? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var adapter: RequestSentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sent_request)

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        linearNoRequestSent = findViewById(R.id.linear_no_request_sent)
        recyclerView = findViewById(R.id.request_view)
        pBar = findViewById(R.id.progressBar)

        setupActionBar()

        session = SessionManager(applicationContext)

        requestList = ArrayList<User>()
        adapter = RequestSentAdapter(this, session!!, requestList)

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter

        // The page the scroll listener reports is shifted up by one, and only results above 1
        // trigger a load. A reported page 1 fetches page 2, while a reported page 0 fetches
        // nothing, which leaves the first load to the explicit call below.
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val i = page + 1
                if (i > 1) {
                    loadRequestsSent(i)
                }
            }
        }

        recyclerView?.addOnScrollListener(scrollListener!!)

        // The first page is loaded directly because the scroll listener never asks for it.
        loadRequestsSent(0)

    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    /**
     * The up arrow closes the activity rather than navigating to a parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Shows the progress bar and shimmer, then posts read_request for the given page with the
     * session's user id. Results are appended and the list is never cleared, so loading the same
     * page twice adds those users twice.
     */
    fun loadRequestsSent(page: Int) {

        pBar?.visibility = View.VISIBLE
        mShimmerViewContainer?.startShimmer()
        linearLayoutShimmer?.visibility = View.VISIBLE

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            AppConfig.URL_SETTINGS, Response.Listener { s ->
                pBar?.visibility = View.GONE
                // Hiding the shimmer and checking for an empty list waits SHIMMER_LOAD_TIME
                // milliseconds. By then the parsing below has already appended this page's users,
                // so the empty check sees them.
                Handler().postDelayed(Runnable {

                    linearLayoutShimmer?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                    mShimmerViewContainer?.stopShimmer()
                    linearNoRequestSent?.let { layout ->
                        requestList?.let { list -> Helper.updateEmptyActivityLayout(layout, list) }
                    }

                }, AppConfig.SHIMMER_LOAD_TIME.toLong())

                try {
                    val jObj = JSONObject(s)
                    // When the server sets error to true, no users are added, but the adapter is
                    // still refreshed.
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        val jsonArray = jObj.getJSONArray("request")

                        for (i in 0 until jsonArray.length()) {
                            val feedObj = jsonArray.getJSONObject(i)

                            val avatar = feedObj.getString("avatar_link")
                            // An empty avatar_link keeps the path empty. Otherwise, with userId 7,
                            // userUniqueId "ab" and avatar_link "p.jpg", the path is URL_PATH_USER
                            // followed by "7_ab/7_p.jpg".
                            val avatarPath = if (avatar == "") "" else AppConfig.URL_PATH_USER +
                                        feedObj.getInt("userId") + "_" + feedObj.getString("userUniqueId") + "/" +
                                        feedObj.getInt("userId") + "_" +
                                        feedObj.getString("avatar_link")

                            val status = feedObj.getString("status")

                            requestList!!.add(
                                User(
                                    feedObj.getInt("userId"),
                                    "",
                                    feedObj.getString("first_name"),
                                    feedObj.getString("last_name"),
                                    feedObj.getString("username"),
                                    feedObj.getString("bio"),
                                    avatarPath,
                                    status,
                                    ""
                                )
                            )
                        }
                    }
                    adapter?.notifyDataSetChanged()


                } catch (e: JSONException) {
                    // A malformed response stops parsing at the bad item. Users added before it
                    // stay in the list, but the adapter is not notified.
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e(TAG, " Error: " + error.message)

                // The error path hides the loading views at once, with no shimmer delay, and
                // leaves the list unchanged.
                pBar?.visibility = View.GONE
                mShimmerViewContainer?.stopShimmer()
                linearLayoutShimmer?.visibility = View.GONE

                val message = Helper.volleyHandlerErrors(error)
                // Retry requests the same page that failed.
                Helper.showSnackBar(this, message, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { v -> loadRequestsSent(page) })
            }) {
            // Volley sends these pairs as the form-encoded POST body. page is the value passed to
            // this call.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["post_type"] = "read_request"
                params["page"] = page.toString() + ""
                params["userId"] = session!!.userId.toString()
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // Caching is off, so every page is fetched from the server each time.
        stringRequest.setShouldCache(false)
        // Sets an initial timeout of 0 ms, at most one retry and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        // The request goes on the app-wide queue under the tag "req_request".
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_request")
    }

    companion object {
        private const val TAG = "RequestSentActivity"
    }

}
