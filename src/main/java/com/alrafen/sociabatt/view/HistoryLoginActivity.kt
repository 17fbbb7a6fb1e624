/*
 * Shows the signed-in user's login history as a list that loads more pages while scrolling.
 * onCreate connects the RecyclerView to an adapter over one shared mutable list, requests page 0,
 * and registers an endless scroll listener that requests later pages. Each loadHistoryLogin call
 * posts a form request to the app's request queue. Its response listener adds parsed rows to that
 * shared list and notifies the adapter, while its error listener offers a retry of the same page.
 * The shimmer and progress bar are shown when a request starts and hidden again in both listeners.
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

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.HistoryLoginAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.LoginHistory
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

class HistoryLoginActivity  : BaseActivity() {

    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: HistoryLoginAdapter
    /**
     * The adapter gets this same list object, so rows are only added or trimmed in place and then
     * the adapter is notified.
     */
    private lateinit var loginhistoryList: MutableList<LoginHistory>
    lateinit var pBar: ProgressBar
    private var language: String? = null
    private var languageD: String? = null

    lateinit var session: SessionManager
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var shimmerLinearLayout: LinearLayout? = null

    protected var scrollListener: EndlessRecyclerViewScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_history)
        // Holds the stored language preference, with "dv" when nothing is saved; together with
        // languageD it decides which localized name each row shows.
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.getDeviceLanguage()
        mShimmerViewContainer = findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        shimmerLinearLayout = findViewById<LinearLayout>(R.id.linear_shimmer_view_container)
        recyclerView = findViewById<RecyclerView>(R.id.logins_view)

        shimmerLinearLayout?.visibility = View.VISIBLE


        // hide the shimmer and show the list after the configured load time
        Handler().postDelayed({

            // This timer does not depend on the request, so it can reveal the list before the
            // first page has arrived.
            shimmerLinearLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            mShimmerViewContainer?.stopShimmer()
        }, AppConfig.SHIMMER_LOAD_TIME)

        setupActionBar()

        session = SessionManager(applicationContext)

        pBar = findViewById<ProgressBar>(R.id.progressBar)


        loginhistoryList = ArrayList()
        // The cast works because loginhistoryList was just assigned an ArrayList.
        adapter = HistoryLoginAdapter(this, session, loginhistoryList  as ArrayList<LoginHistory>)
        val mLayoutManager = LinearLayoutManager(this)
        // The non-null assertion needs the layout to contain logins_view, otherwise setup throws
        // here.
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        /** [Endless Scroller] */
        /** [Infinite Scroller] */
        scrollListener =
                object : EndlessRecyclerViewScrollListener(mLayoutManager) {
                    override fun onLoadMore(
                        page: Int,
                        totalItemsCount: Int,
                        view: RecyclerView
                    ) {
                        // Only a page of 1 or more passes the check below, so this listener only
                        // ever requests page 2 or later. For example, page 1 requests page 2. Page
                        // 0 comes from onCreate.
                        val nextPage = page + 1
                        if (nextPage > 1) {
                            loadHistoryLogin(nextPage)
                        }
                    }
                }
        // The listener was built with mLayoutManager, the same manager the RecyclerView uses, so
        // it reads scroll positions from this list.
        recyclerView?.addOnScrollListener(scrollListener!!)
        /** [Endless Scroller] */
        loadHistoryLogin(0)
    }



    private fun setupActionBar() {
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
    }



    // loads one page of the login history
    fun loadHistoryLogin(page: Int) {

        // These loading indicators are turned off again in both the response and the error
        // listener.
        pBar.setVisibility(View.VISIBLE)
        mShimmerViewContainer?.startShimmer()
        shimmerLinearLayout?.visibility = View.VISIBLE
        // [END](END progress Show)

        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_SETTINGS, Response.Listener { response ->
            // [START](START progress Hide)
            pBar.setVisibility(View.GONE)
            mShimmerViewContainer?.stopShimmer()
            shimmerLinearLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            // Saves the size before parsing, so the catch block can remove only the rows this
            // response added.
            val startSize = loginhistoryList.size

            try {
                val jObj = JSONObject(response)
                // A missing "error" key throws JSONException. When the value is true, nothing is
                // added, but the adapter is still notified.
                val error = jObj.getBoolean("error")
                // Check for error node in json
                if (!error) {

                    val jsonArray = jObj.getJSONArray("history-login")
                    val len = jsonArray.length()
                    for (j in 0 until len) {
                        val jsonObject = jsonArray.getJSONObject(j)
                        val title : String
                        // The device language applies only when the preference is "dv" or
                        // "lanDevice". For example, preference "dv" with device "ar" gives
                        // name_ar. Preference "fr" with device "ar" skips the first two branches
                        // and takes name_fr. Any other preference uses "name".
                        if (languageD == "fr" && (language == "dv" || language ==  "lanDevice")) {
                            title =  jsonObject.getString("name_fr")!!
                        }else if (languageD == "ar" && (language == "dv" || language ==  "lanDevice")) {
                            title =  jsonObject.getString("name_ar")!!
                        }else if(language =="fr"){
                            title =  jsonObject.getString("name_fr")!!
                        }else if(language =="ar"){
                            title =  jsonObject.getString("name_ar")!!
                        }else{
                            title =  jsonObject.getString("name")
                        }
                        var mTitle = title
                        // An empty localized title falls back to the default "name" field.
                        if (mTitle == "")
                            mTitle = jsonObject.getString("name")!!

                        // If any of these fields is missing, a JSONException is thrown, and the
                        // catch block removes this page's partial rows.
                        loginhistoryList.add(LoginHistory(jsonObject.getString("device_type"),
                                jsonObject.getString("log_date"),mTitle))
                    }
                }
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                // On malformed JSON the progress bar is already hidden. Rows parsed before the
                // failing entry are removed again and the list is notified.
                e.printStackTrace()
                // Clearing the subList removes the elements from startSize to the end of the
                // backing list.
                loginhistoryList.subList(startSize, loginhistoryList.size).clear()
                adapter.notifyDataSetChanged()
                Helper.showSnackBar(
                        this@HistoryLoginActivity, Helper.volleyHandlerErrors(ParseError(e)), Snackbar.LENGTH_LONG, "action",
                        applicationContext.resources.getString(R.string.lbl_retry),
                        View.OnClickListener { loadHistoryLogin(page) })
            }



        }, Response.ErrorListener { error ->
            Log.e(TAG, " Error: " + error.message)
            // Turns the Volley error into a message. The retry action repeats the request with the
            // same page number.
            val message = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(
                    this@HistoryLoginActivity, message, Snackbar.LENGTH_LONG, "action",
                    applicationContext.resources.getString(R.string.lbl_retry),
                    View.OnClickListener { loadHistoryLogin(page) })
            pBar.setVisibility(View.GONE)
            mShimmerViewContainer?.stopShimmer()
            shimmerLinearLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE

        }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["post_type"] = "read_history_login"
                // The page sent here is the number passed to loadHistoryLogin: 0 for the first
                // load, and 2 or more when scrolling.
                params["uid"] = session.userId.toString()
                params["page"] = page.toString()

                return params
            }
        }

        // Disabling the Cache
        strReq.setShouldCache(false)

        // Initial timeout of 0 ms, one retry, and a backoff multiplier of 1.0.
        strReq.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1.0f
        )

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_hystorylogin")

    }

    companion object {
        /**
         * Log tag used by the error listener.
         */
        private const val TAG = "HistoryLoginActivity"
    }

}
