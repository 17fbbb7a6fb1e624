/*
 * Shows the signed-in user's reports in a paged list that it fetches from the server with POST
 * requests. onCreate sets up the RecyclerView over one shared list. It adds a tap handler that
 * opens a report and a scroll listener that asks for later pages, then requests page 0.
 * loadReportedItems shows a shimmer placeholder on a full load or a progress bar on a paged load,
 * parses the JSON reply into Reports, appends them and refreshes the adapter. onActivityResult
 * removes an entry when the opened screen returns its position, and the up button goes to
 * settings.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.ReportedItemAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Reports
import com.alrafen.sociabatt.preferences.SettingsActivity
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.RecyclerTouchListener
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONException
import org.json.JSONObject

class ReportedItemsActivity : BaseActivity() {
    /**
     * Backing list for the adapter: each successful page appends to it, retry clears it and
     * onActivityResult removes from it, so every change is followed by notifyDataSetChanged.
     */
    private var reportsList: MutableList<Reports>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ReportedItemAdapter? = null
    private var session: SessionManager? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearLayoutShimmer: LinearLayout? = null
    private var pBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reported_items)
        setupActionBar()

        session = SessionManager(applicationContext)

        reportsList = ArrayList()
        adapter = ReportedItemAdapter(reportsList as ArrayList<Reports>)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.reported_item_view)

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        pBar = findViewById(R.id.progressBar)

        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter

        // recyclerView!! throws if the layout has no reported_item_view, since findViewById above
        // would have left it null.
        recyclerView?.addOnItemTouchListener(
            RecyclerTouchListener(applicationContext,
                recyclerView!!, object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View?, position: Int) {
                        if (view != null) {
                            // The tapped position indexes reportsList directly and is also passed
                            // on, and onActivityResult later removes an item by a position it
                            // receives back.
                            Helper.gotoReportedItem(this@ReportedItemsActivity, view, reportsList!![position].id, reportsList!![position].reportedItem, position)
                        }
                    }

                    override fun onLongClick(view: View?, position: Int) {
                    }
                })
        )

        val scrollListener: EndlessRecyclerViewScrollListener = object :
            EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Example: page 0 gives loadPage 1, which the check skips; page 1 gives loadPage
                // 2, which is requested. Scroll paging therefore starts at 2, while the first load
                // in onCreate sends 0.
                val loadPage = page + 1
                if (loadPage > 1) {
                    loadReportedItems(loadPage, true)
                }
            }
        }
        // Adds the scroll listener to RecyclerView
        recyclerView?.addOnScrollListener(scrollListener)

        // Initial full load, which shows the shimmer instead of the progress bar.
        loadReportedItems(0, false)
    }

    /**
     * pageIndex is sent as the "page" parameter. loadingMore chooses the loading indicator: the
     * shimmer with the list hidden, or the progress bar under an already visible list.
     */
    private fun loadReportedItems(pageIndex: Int, loadingMore: Boolean) {
        // showing refresh animation before making http call
        if (!loadingMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            pBar?.visibility = View.VISIBLE
        }

        // Reported items request
        val strReq: StringRequest = object : StringRequest(
            Method.POST, AppConfig.URL_REPORTS,
            Response.Listener { response: String ->
                if (!loadingMore) {
                    // The swap back to the list is delayed by SHIMMER_LOAD_TIME, while parsing
                    // below runs at once, so the list is filled while still hidden.
                    Handler().postDelayed({
                        linearLayoutShimmer?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                        mShimmerViewContainer?.stopShimmer()
                    }, AppConfig.SHIMMER_LOAD_TIME)
                } else {
                    pBar?.visibility = View.GONE
                }

                try {
                    val jObj = JSONObject(response)
                    // getBoolean throws JSONException if "error" is missing, and the catch below
                    // handles it. When error is true the list is left unchanged and only a toast
                    // is shown.
                    val error = jObj.getBoolean("error")
                    if (!error) {
                        val jsonReported = jObj.getJSONArray("reports")
                        val count = jsonReported.length()
                        // Each entry must carry every key read below, or getString/getInt throws
                        // and ends the loop; entries already added stay in the list.
                        for (i in 0 until count) {
                            val jsonObj = jsonReported.getJSONObject(i)

                            val report_id = jsonObj.getString("report_id")
                            val case_number = jsonObj.getString("case_number")
                            val report_title = jsonObj.getString("report_title")
                            val report_comment = jsonObj.getString("report_comment")
                            val report_user_id = jsonObj.getString("user_id")
                            val report_reason = jsonObj.getString("report_reason")
                            val report_date = jsonObj.getString("report_date")
                            val action_type = jsonObj.getString("report_type")
                            val admin_reply = jsonObj.getString("admin_reply")
                            // Only status is read as an int, and org.json also accepts a numeric
                            // string here. Every other field is kept as a string.
                            val reply_status = jsonObj.getInt("status")
                            val reply_date = jsonObj.getString("date_reply")

                            val reports = Reports(
                                report_id,
                                case_number,
                                report_title,
                                report_comment,
                                report_user_id,
                                report_reason,
                                report_date,
                                action_type,
                                admin_reply,
                                reply_status,
                                reply_date
                            )
                            // Appending keeps earlier pages, so the list grows in the order
                            // replies arrive.
                            reportsList!!.add(reports)
                        }
                    } else {
                        Helper.showToast(
                            applicationContext,
                            applicationContext.resources.getString(R.string.msg_no_report),
                            Toast.LENGTH_LONG
                        )
                    }
                    // Runs after both the success and the "error" branch, but is skipped when
                    // parsing throws.
                    adapter?.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                val errorResponse = Helper.volleyHandlerErrors(error)
                // The snackbar's retry action restarts from scratch instead of re-requesting the
                // failed page.
                Helper.showSnackBar(
                    this@ReportedItemsActivity,
                    errorResponse,
                    Snackbar.LENGTH_LONG,
                    "action",
                    applicationContext.resources.getString(R.string.lbl_retry),
                    View.OnClickListener {
                        // Clearing before reloading page 0 keeps already loaded items from being
                        // appended a second time.
                        reportsList?.clear()
                        adapter?.notifyDataSetChanged()
                        loadReportedItems(0, false)
                    })
                // A failed full load stops the shimmer. A failed paged load only hides the
                // progress bar.
                if (!loadingMore) {
                    mShimmerViewContainer!!.stopShimmer()
                    linearLayoutShimmer?.visibility = View.GONE
                } else {
                    pBar?.visibility = View.GONE
                }
            }) {
            // pageIndex is captured from the enclosing call, so each request posts its own page
            // number. session!! relies on onCreate having set it before any load.
            override fun getParams(): Map<String, String> {
                // Posting parameters to reports url
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_reported_items"
                params["uid"] = session!!.userId.toString()
                params["page"] = pageIndex.toString()
                return params
            }
        }

        // Caching is turned off, so each page request goes to the server.
        strReq.setShouldCache(false)
        // Passes 0 as the initial timeout, with the library's default retry count and backoff
        // multiplier.
        strReq.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_reports")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code counts here, as long as requestCode is 1 and data was returned.
        if(requestCode == 1 && data != null) {
            // "item_position" is read as a string and parsed to an int. The call throws if the
            // extra is missing, is not a number or is out of range for the list.
            reportsList!!.removeAt(data.getStringExtra("item_position")!!.toInt()) // Delete the item if user have deleted.
            adapter?.notifyDataSetChanged()
        }
    }

    private fun setupActionBar() {
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    /**
     * The up button starts SettingsActivity and finishes this screen, rather than returning to
     * whichever screen opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        startActivity(Intent(applicationContext, SettingsActivity::class.java))
        finish()
        return true
    }

    companion object {
        const val TAG = "ReportedItemsActivity"
    }
}
