/*
 * Shows a user's favorite topics in a two-column grid, loaded from the server by a POST request.
 * onCreate builds an empty topic list and hands that same list to the adapter, then loads topics
 * when the launching intent carries a "userId" extra. The response listener appends one Topic per
 * JSON element to the shared list and refreshes the adapter. On a network error, a snackbar offers
 * a retry that runs the load again. Back presses and the home menu item open MainActivity and
 * finish this screen.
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
import com.alrafen.sociabatt.adapter.FavoriteTopicsAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager

import org.json.JSONArray
import org.json.JSONException

class FavoriteTopicsActivity : BaseActivity() {
    var language: String? = null
    private var b: Bundle? = null
    private var topicList: MutableList<Topic>? = null
    private var adapter: FavoriteTopicsAdapter? = null
    private var pDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_topics)
        setupActionBar()
        // Falls back to "dv" when no language has been saved; "dv" and "lanDevice" make the topic
        // names follow the device language.
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        val db = SQLiteHandler(applicationContext)
        b = intent.extras
        val session = SessionManager(applicationContext)
        val recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
        topicList = ArrayList()
        // The adapter exists only when the extras hold "userId". It shares topicList, so items the
        // response adds show up after notifyDataSetChanged.
        adapter = b?.getString("userId")?.let { FavoriteTopicsAdapter(this, session, topicList as ArrayList<Topic>, it) }
        val mLayoutManager = GridLayoutManager(this, 2)
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Header positions span the full row of two columns; every other item takes one
                // cell, giving two topics per row.
                return if (adapter!!.isHeader(position)) mLayoutManager.spanCount else 1
            }
        }
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = adapter
        // Topics are requested only when extras exist and contain "userId"; otherwise the grid
        // stays empty.
        if (b != null) {
            b!!.getString("userId")?.let {
                loadFavoriteTopics(it, "read_favorite_topics")
            }
        }
    }

    private fun setupActionBar() {
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        Helper.hideKeyboard(this)
        finish()
        return true
    }

    fun loadFavoriteTopics(uid: String, post_type: String) {
        // The dialog is kept in a field so that either listener can dismiss it.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this, applicationContext.resources.getString(R.string.lbl_loading))
        val strReq: StringRequest = object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
                Response.Listener { response ->
                    pDialog?.dismiss()
                    try {
                        val jArray = JSONArray(response)
                        for (i in 0 until jArray.length()) {
                            val `object` = jArray.getJSONObject(i)
                            // Example: with device language "ar" and saved language "dv", the name
                            // comes from name_ar. With saved language "fr", name_fr is used
                            // whatever the device language is.
                            var result: String
                            // Pick the topic name matching the app or device language
                            result = if (Helper.deviceLanguage == "fr" && (language == "dv" || language == "lanDevice")) {
                                `object`.getString("name_fr")
                            } else if (Helper.deviceLanguage == "ar" && (language == "dv" || language == "lanDevice")) {
                                `object`.getString("name_ar")
                            } else if (language == "fr") {
                                `object`.getString("name_fr")
                            } else if (language == "ar") {
                                `object`.getString("name_ar")
                            } else {
                                `object`.getString("name")
                            }
                            // An empty localized name falls back to the default "name" field.
                            if (result == "") {
                                result = `object`.getString("name")
                            }
                            topicList!!.add(Topic(`object`.getInt("id"),
                                    result,
                                    `object`.getInt("count"),
                                    `object`.getString("image"),
                                    1))
                        }
                        // Items are appended to the list rather than replacing it, so the grid
                        // grows with each successful response.
                        adapter?.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        // A missing or mistyped field stops the loop. Topics added before it stay
                        // in the list, but the adapter is not notified.
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    val result = Helper.volleyHandlerErrors(error)
                    // The retry action reads "userId" from the extras again and reloads, which
                    // also shows a new spinner.
                    Helper.showSnackBar(this@FavoriteTopicsActivity, result, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry)) {
                        b?.getString("userId")?.let { it1 ->
                            loadFavoriteTopics(it1, "read_favorite_topics")
                        }
                    }
                    pDialog!!.dismiss()
                }) {
            // Sends uid and post_type as form fields in the POST body.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["uid"] = uid
                params["post_type"] = post_type
                return params
            }
        }
        // With caching off, every load, including a retry, asks the server instead of reusing a
        // cached response.
        strReq.setShouldCache(false)
        AppController.instance?.addToRequestQueue(strReq, "req_favorite_topics")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            startActivities()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        startActivities()
    }

    /**
     * Opens MainActivity as a new activity and then closes this one, instead of just popping back
     * to the previous screen.
     */
    private fun startActivities() {
        this.startActivity(Intent(this@FavoriteTopicsActivity, MainActivity::class.java))
        finish()
    }

    companion object {
        private const val TAG = "FavoriteTopicsActivity"
    }
}
