/*
 * Shows a two-column grid of topics loaded from the server. From there the user moves on to the
 * main screen. onCreate builds the adapter over topicList, sets a span lookup so header and footer
 * rows span the full width, and then calls loadTopics. loadTopics posts a read_topics request with
 * the session user id. On success it picks each topic's name by the saved and device languages,
 * appends the topic to topicList and refreshes the adapter. On any failure it shows a snackbar
 * whose retry calls loadTopics again.
 */
package com.alrafen.sociabatt.view

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SplashTopicsAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Topic
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.ProgressDialogsUtils
import com.alrafen.sociabatt.utilities.SessionManager
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class SplashTopicsActivity : BaseActivity() {


    private var pDialog: ProgressDialog? = null
    private var session: SessionManager? = null
    /**
     * This same list object is handed to the adapter in onCreate, and loadTopics only appends to
     * it or clears it.
     */
    private var topicList: MutableList<Topic>? = null
    private var topicAdapter: SplashTopicsAdapter? = null

    var language: String? = null
    private var languageD: String? = null

    var topicHeaderLayout: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity_topics)


        setupActionBar()
        // When nothing is saved the value is "dv", which loadTopics treats like "lanDevice": the
        // device language decides which name field is read.
        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.deviceLanguage

        session = SessionManager(applicationContext)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val mContext: Context = this@SplashTopicsActivity

        pDialog = ProgressDialog(mContext)
        pDialog!!.setCancelable(false)

        topicList = ArrayList()

        // session must be set before this line and before loadTopics, whose request parameters
        // read the user id from it.
        topicAdapter = SplashTopicsAdapter(mContext, session!!, topicList as ArrayList<Topic>)

        val layoutManager = GridLayoutManager(mContext, 2)
        // With two spans, a header or footer row takes spanCount (2) and fills its row. Each topic
        // takes 1, so topics sit two per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (topicAdapter!!.isHeader(position) || topicAdapter!!.isFooter(position)) {
                    layoutManager.spanCount
                } else 1
            }
        }

        topicHeaderLayout = findViewById(R.id.topic_header_layout)
        topicHeaderLayout?.visibility = View.VISIBLE


        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = topicAdapter


        loadTopics()

    }


    internal fun loadTopics() {

        // Each call, retries included, shows a new spinner and stores it in pDialog, so both
        // listeners dismiss the spinner this call opened.
        pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(this@SplashTopicsActivity, applicationContext.resources.getString(
            R.string.lbl_loading))

        val readTopics = object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
            Response.Listener { response ->
                pDialog!!.dismiss()
                try {

                    val jObj = JSONObject(response)
                    // A missing "error" key throws JSONException and is handled by the catch
                    // below. When error is true, nothing is added, the adapter is still refreshed
                    // and no message is shown.
                    val error = jObj.getBoolean("error")

                    if (!error) {
                        val topics = jObj.getJSONArray("topics")

                        for (i in 0 until topics.length()) {
                            val obj = topics.getJSONObject(i)

                            val name: String

                            // The first two branches apply only when the saved choice follows the
                            // device. For example, device "ar" with saved "dv" reads name_ar. A
                            // saved "fr" reads name_fr on any device. A saved "en" falls through
                            // to "name".
                            if (languageD == "fr" && (language == "dv" || language == "lanDevice"))
                                name = obj.getString("name_fr")
                            else if(languageD == "ar" && (language == "dv" || language == "lanDevice"))
                                name = obj.getString("name_ar")
                            else if (language == "fr")
                                name = obj.getString("name_fr")
                            else if(language == "ar")
                                name = obj.getString("name_ar")
                            else
                                name = obj.getString("name")

                            // Fall back to the default name when the translation is empty
                            var tName = name
                            // For example, a topic whose name_ar is "" is shown under its default
                            // name instead.
                            if (tName == "") tName = obj.getString("name")

                            val topic = Topic(
                                obj.getInt("id"),
                                tName,
                                obj.getInt("count"),
                                obj.getString("image"),
                                obj.getInt("favorite"))


                            topicList!!.add(topic)
                        }
                    }

                    topicAdapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    // A missing key or malformed JSON ends the loop early; topics added before
                    // that are dropped and a retry is offered.
                    e.printStackTrace()
                    // Clearing drops the topics appended before the failing item, so the grid
                    // never shows a partial list after a parse error.
                    topicList!!.clear()
                    topicAdapter!!.notifyDataSetChanged()
                    Helper.showSnackBar(this@SplashTopicsActivity, Helper.volleyHandlerErrors(ParseError(e)), Snackbar.LENGTH_LONG,
                        "action", applicationContext.resources.getString(R.string.lbl_retry),
                        View.OnClickListener { loadTopics() })
                }
            },
            Response.ErrorListener { error ->
                val errorMessage = Helper.volleyHandlerErrors(error)

                // The retry action calls loadTopics, which queues a brand-new request rather than
                // resending this one.
                Helper.showSnackBar(this@SplashTopicsActivity, errorMessage, Snackbar.LENGTH_LONG,
                    "action", applicationContext.resources.getString(R.string.lbl_retry),
                    View.OnClickListener { loadTopics() })
                pDialog!!.dismiss()
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                params["post_type"] = "read_topics"
                params["uid"] = session!!.userId.toString()

                return params
            }
        }

        // Caching is turned off so every load, including a retry, goes to the server instead of
        // reusing a stored response.
        readTopics.setShouldCache(false)
        AppController.instance?.addToRequestQueue(
            readTopics,
            "req_topics")
    }


    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Only hides the keyboard and closes this screen; it does not open MainActivity as the home
     * item and back press do.
     */
    override fun onSupportNavigateUp(): Boolean {
        Helper.hideKeyboard(this@SplashTopicsActivity)
        finish()
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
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
     * MainActivity is started before finish so that, once this screen closes, the user lands on
     * the main screen rather than whatever was beneath it.
     */
    private fun startActivities() {
        startActivity(Intent(this@SplashTopicsActivity, MainActivity::class.java))
        finish()
    }
}
