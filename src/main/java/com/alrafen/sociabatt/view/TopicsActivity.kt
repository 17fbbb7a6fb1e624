/*
 * Shows the topic catalogue in a two-column grid and loads it from the server. onCreate reads the
 * stored language preference and the device language, wires a TopicsAdapter to a shared list and a
 * GridLayoutManager, then calls loadTopics. loadTopics shows a spinner dialog and posts a Volley
 * request with the session's user id. On success it turns each JSON topic into a Topic whose name
 * is picked by language, appends it and notifies the adapter. On failure it shows a snackbar whose
 * retry calls loadTopics again. The home button and back both open MainActivity and finish this
 * activity.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.TopicsAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class TopicsActivity : BaseActivity() {
    private var topicList: MutableList<Topic>? = null
    private var topicAdapter: TopicsAdapter? = null
    private var session: SessionManager? = null

    lateinit var pDialog: ProgressDialog
    /**
     * Stored language preference. The values "dv" and "lanDevice" make topic names follow
     * languageD, the device language, instead of the preference itself.
     */
    var language: String? = null
    private var languageD: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topics)

        setupActionBar()

        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.deviceLanguage

        session = SessionManager(applicationContext)

        val recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView

        // loader dialog
        pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)

        topicList = ArrayList()
        // The adapter keeps topicList, so appending to it and notifying the adapter is how rows
        // reach the grid.
        topicAdapter = TopicsAdapter(this, session!!, topicList as ArrayList<Topic>)
        val layoutManager = GridLayoutManager(this, 2)
        // Header positions span both columns and every other item spans one. For example, a header
        // at position 0 fills its row, and the next two items share the following row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (topicAdapter!!.isHeader(position)) layoutManager.spanCount else 1
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = topicAdapter

        loadTopics()

    }

    /**
     * fetching topics
     */
    fun loadTopics() {
        // This replaces the dialog created in onCreate. Because the listeners read the pDialog
        // property when they run, they dismiss whichever dialog the latest call showed.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_loading))
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
                Response.Listener { response ->

                    // dismiss loader
                    pDialog.dismiss()
                    try {
                        val jObj = JSONObject(response)
                        val error = jObj.getBoolean("error")

                        // check for error
                        if (!error) {

                            // topics array
                            val topicArray = jObj.getJSONArray("topics")
                            for (i in 0 until topicArray.length()) {
                                val topicObj = topicArray.getJSONObject(i)

                                var topic: String
                                // The device language applies only when the preference is "dv" or
                                // "lanDevice"; otherwise the preference itself chooses. For
                                // example, device "fr" with preference "dv" gives name_fr, device
                                // "fr" with preference "ar" gives name_ar, and a preference such
                                // as "en" gives name.
                                topic = if (languageD == "fr" && (language == "dv" || language == "lanDevice")) {
                                    topicObj.getString("name_fr")
                                } else if (languageD == "ar" && (language == "dv" || language == "lanDevice")) {
                                    topicObj.getString("name_ar")
                                } else if (language == "fr") {
                                    topicObj.getString("name_fr")
                                } else if (language == "ar") {
                                    topicObj.getString("name_ar")
                                } else {
                                    topicObj.getString("name")
                                }

                                // An empty translated name falls back to the default "name" field.
                                if (topic == "") {
                                    topic = topicObj.getString("name")
                                }

                                val topic1 = Topic(
                                        topicObj.getInt("id"),
                                        topic,
                                        topicObj.getInt("count"),
                                        topicObj.getString("image"),
                                        topicObj.getInt("favorite"))

                                topicList!!.add(topic1)
                            }
                        }
                        // Called even when the server reports error true, in which case the list
                        // is unchanged.
                        topicAdapter!!.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        // A malformed response is only logged. Topics added before the failing
                        // entry stay in the list, but the adapter is not notified of them.
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    val errormessage = Helper.volleyHandlerErrors(error)
                    Helper.showSnackBar(this@TopicsActivity, errormessage, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), {
                        loadTopics()
                    })

                    // dismiss loader
                    pDialog.dismiss()
                }) {

            /**
             * Passing request params
             */
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_topics"
                // The session's user id is sent as text. No retry policy is set on this request,
                // so Volley's default retry policy applies.
                params["uid"] = session!!.userId.toString()
                return params
            }
        }

        // Disable cache
        stringRequest.setShouldCache(false)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_topics")
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        Helper.hideKeyboard(this)
        finish()
        return true
    }

    /**
     * The action-bar home button is routed to startActivities and returns true, so it opens
     * MainActivity rather than only finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                startActivities()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does not call super. Back goes through startActivities the same way the home button does.
     */
    override fun onBackPressed() {
        startActivities()
    }

    /**
     * Starts MainActivity and then finishes this activity, so this activity is not left behind
     * MainActivity on the back stack.
     */
    private fun startActivities() {
        val intent = Intent(this@TopicsActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
