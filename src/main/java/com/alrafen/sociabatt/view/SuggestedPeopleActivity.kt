/*
 * Shows a paged list of suggested users that is fetched from the server by POST. onCreate connects
 * a RecyclerView to an adapter built over suggestedPeopleList, attaches an endless scroll
 * listener, and starts the first load with a shimmer placeholder. Each call to loadSuggestedPeople
 * sends a Volley request whose response appends the parsed users to that shared list and then
 * notifies the adapter. Later pages show a progress bar instead of the shimmer, and a failed
 * request shows a snackbar whose retry action repeats the same call.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.os.Handler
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
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SuggestedPeopleAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class SuggestedPeopleActivity : BaseActivity() {
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var linearLayoutShimmer:LinearLayout? = null
    lateinit var session: SessionManager
    /**
     * The same list object is handed to the adapter, and the response callback only appends to it,
     * so each page adds rows after the ones already shown.
     */
    lateinit var suggestedPeopleList: ArrayList<User>
    var adapterPeople: SuggestedPeopleAdapter? = null
    var recyclerviewPeople: RecyclerView? = null
    var pBar: ProgressBar? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggested_people)

        setupActionBar()
        session = SessionManager(applicationContext)

        pBar = findViewById<ProgressBar>(R.id.progressBar)
        mShimmerViewContainer = findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById<LinearLayout>(R.id.linear_shimmer_view_container1)

        suggestedPeopleList = ArrayList<User>()
        adapterPeople = SuggestedPeopleAdapter(this, session, suggestedPeopleList, "suggest_people")

        val layoutManager = LinearLayoutManager(this)
        recyclerviewPeople = findViewById<RecyclerView>(R.id.suggestedpeople1_view)
        recyclerviewPeople?.layoutManager = layoutManager
        recyclerviewPeople?.itemAnimator = DefaultItemAnimator()
        recyclerviewPeople?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerviewPeople?.adapter = adapterPeople

        // The listener's page is shifted up by one before it is sent, and results of 1 or less are
        // ignored: listener page 0 becomes 1 and is skipped, while page 1 becomes 2 and is loaded.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val pageVal = page + 1
                if (pageVal > 1) {
                    loadSuggestedPeople(true, pageVal)
                }
            }
        }

        recyclerviewPeople?.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)

        // The first load passes loadMore false, so the full-screen shimmer is used, and it
        // requests page 0.
        loadSuggestedPeople(false, 0)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up navigation closes this screen rather than opening a parent activity, and returning true
     * marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val TAG = "SuggestedPeopleActivity"
    }

    /**
     * loadMore picks the loading indicator: the shimmer and its placeholder layout for a first
     * load, or the progress bar for later pages. The value is also captured by the retry action,
     * so a retried call restores the same indicator.
     */
    fun loadSuggestedPeople(loadMore: Boolean, page: Int) {
        if (!loadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
        } else {
            pBar?.visibility = View.VISIBLE
        }

        val stringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_NOTIFICATIONS, { response ->
            if (!loadMore) {
                // Hiding the shimmer is delayed by AppConfig.SHIMMER_LOAD_TIME milliseconds, but
                // parsing below runs at once, so rows are added before the RecyclerView is made
                // visible.
                Handler().postDelayed({
                    linearLayoutShimmer?.visibility = View.GONE
                    mShimmerViewContainer?.stopShimmer()
                    recyclerviewPeople?.visibility = View.VISIBLE
                }, AppConfig.SHIMMER_LOAD_TIME.toLong())
            } else {
                pBar?.visibility = View.GONE
            }

            try {
                val jObj = JSONObject(response)
                // When error is true, no users are added, but notifyDataSetChanged still runs.
                val error = jObj.getBoolean("error")

                if (!error) {
                    val suggestedpeople = jObj.getJSONArray("suggestedpeople")

                    for (i in 0 until suggestedpeople.length()) {
                        val user_data = suggestedpeople.getJSONObject(i)

                        val avatar: String
                        // For id 7, uid "abc" and avatar_link "p.jpg", the avatar becomes
                        // URL_PATH_USER + "7_abc/7_p.jpg". An empty avatar_link leaves the avatar
                        // empty.
                        if (user_data.getString("avatar_link") != "") {
                            avatar = AppConfig.URL_PATH_USER + user_data.getInt("id") + "_" + user_data.getString("uid") + "/" + user_data.getInt("id") + "_" + user_data.getString("avatar_link")
                        } else {
                            avatar = ""
                        }

                        suggestedPeopleList.add(User(
                                user_data.getInt("id"),
                                "",
                                user_data.getString("first_name"),
                                user_data.getString("last_name"),
                                user_data.getString("username"),
                                user_data.getString("bio"),
                                avatar,
                                "null",
                                "",
                                user_data.getInt("followers_count"),
                                user_data.getInt("following_count")))

                    }

                }

                // If a JSONException is thrown partway through, the users parsed before it stay in
                // the list, but this notify is skipped.
                adapterPeople?.notifyDataSetChanged()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            val messageError = Helper.volleyHandlerErrors(error)
            // Retry requests the same page that failed, in the same loading mode.
            Helper.showSnackBar(this@SuggestedPeopleActivity, messageError, BaseTransientBottomBar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener {
                // Start list loading
                loadSuggestedPeople(loadMore, page)
            })
        }) {
            // These are sent as POST form fields. The page number is sent exactly as passed in, so
            // it is 0 for the first load.
            override fun getParams(): Map<String, String> {
                val localHashMap = HashMap<String, String>()
                localHashMap.put("post_type", "read_suggested_people")
                localHashMap.put("currentUid", session.userId.toString())
                localHashMap.put("page", page.toString())
                return localHashMap
            }
        }

        // Adding request to request queue
        stringRequest.setShouldCache(false)
        // The arguments are Volley's initial timeout in milliseconds, the maximum number of
        // retries, and the backoff multiplier. Caching is turned off above so that each page is
        // fetched again rather than served from Volley's cache.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
                0,
                1,
                1.0f))
        // The request is queued under the tag "req_suggested_people" through the shared
        // AppController instance. If getInstance returns null, the safe call means no request is
        // sent and the loading indicator stays visible.
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_suggested_people")
    }
}
