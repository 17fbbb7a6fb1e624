/*
 * Shows a list of a user's top supporters fetched from the server. onCreate builds an empty list,
 * gives that same list to SupporterAdapter and the RecyclerView, reads the userId extra, then
 * calls loadTopSupporters. That method posts a Volley request. The success listener parses the
 * JSON into User objects, appends them to the shared list and notifies the adapter. The error
 * listener shows a snackbar whose retry action calls loadTopSupporters again. The progress bar is
 * shown at the start of each load and hidden in both listeners.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SupporterAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class SupporterActivity : BaseActivity() {
    private var supporterList: MutableList<User>? = null
    private var adapter: SupporterAdapter? = null

    /**
     * Read from the "userId" intent extra. It stays null when the activity starts without extras,
     * and getParams dereferences it with !!, so the starting intent must carry it.
     */
    private var userId: String? = null

    lateinit var pBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supporter)

        setupActionBar()

        val session = SessionManager(applicationContext)

        pBar = findViewById<View>(R.id.progressBar) as ProgressBar
        supporterList = ArrayList()
        // The adapter receives this same list instance, so appending to supporterList and then
        // calling notifyDataSetChanged is how new rows appear.
        adapter = SupporterAdapter(session, supporterList as ArrayList<User>)

        val mLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<View>(R.id.supporter_view) as RecyclerView
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        val extras = intent.extras
        if (extras != null) {
            userId = extras.getString("userId")
        }

        loadTopSupporters()

    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun loadTopSupporters() {
        pBar.visibility = View.VISIBLE

        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_SUPPORTERS,
                Response.Listener { response ->
                    pBar.visibility = View.GONE
                    try {
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")

                        if (!error) {
                            val supporters = jObj.getJSONArray("supporters")
                            for (i in 0 until supporters.length()) {
                                val supporter = supporters.getJSONObject(i)

                                // An empty avatar_link gives an empty picture string. Otherwise
                                // the path is built from userId, userUniqueId and the link; for
                                // example, userId 7, userUniqueId "ab" and avatar_link "p.jpg"
                                // give URL_PATH_USER + "7_ab/7_p.jpg".
                                val composedPicture = if (supporter.getString("avatar_link") != "") {
                                    AppConfig.URL_PATH_USER + supporter.getInt("userId") + "_" + supporter.getString("userUniqueId") + "/" + supporter.getInt("userId") + "_" + supporter.getString("avatar_link")
                                } else {
                                    ""
                                }

                                val status = supporter.getString("status")
                                // Only the fields read below come from the response; the second
                                // and last constructor arguments are passed as empty strings.
                                supporterList!!.add(User(supporter.getInt("userId"), "", supporter.getString("first_name"),
                                        supporter.getString("last_name"), supporter.getString("username"), supporter.getString("bio"),
                                        composedPicture, status, ""))

                            }
                        }
                        // Runs even when the server reports error true, in which case the list is
                        // unchanged.
                        adapter!!.notifyDataSetChanged()

                    } catch (e: JSONException) {
                        // A malformed response is only logged. Rows added before the failing entry
                        // stay in the list, but the adapter is not notified of them.
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Log.e(TAG, " Error: " + error.message)
                    // The snackbar's retry action repeats the whole load, including showing the
                    // progress bar again.
                    val errormessage = Helper.volleyHandlerErrors(error)
                    Helper.showSnackBar(this@SupporterActivity, errormessage, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry),
                            View.OnClickListener { loadTopSupporters() })
                    pBar.visibility = View.GONE
                }) {

            /**
             * Passing request params
             * */
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_top_supporters"
                params["uid"] = userId!!
                return params
            }
        }

        // Disable cache
        stringRequest.setShouldCache(false)

        // Set retry policy
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_top_supporters")
    }

    companion object {
        // activity tag name
        const val TAG = "TopSupportersActivity"
    }
}
