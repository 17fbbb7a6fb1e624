/*
 * Shows a user's badge list. onCreate binds a vertical RecyclerView to the shared badges list and
 * then calls getBadges, which posts the uid and a read key to the user-profile URL through Volley.
 * The success listener parses the JSON, adds one Badges entry per array element, picks each name
 * from the device language and the saved language preference, and then refreshes the adapter. On a
 * network error a snackbar offers a retry that calls getBadges again with the same arguments.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BadgesAchievementAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Badges
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class LatestAchievementsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_latest_achievements)
        setupActionBar()
        session = SessionManager(applicationContext)

        val recyclerViewBadges = findViewById<RecyclerView>(R.id.recyclerview_achievement)
        val layoutManagerBadges = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerViewBadges.layoutManager = layoutManagerBadges

        badges = ArrayList()
        // A missing "uid" extra becomes an empty string, and that value is still posted.
        val uid = intent.getStringExtra("uid") ?: ""
        badgesAdapter = BadgesAchievementAdapter(this@LatestAchievementsActivity, badges)
        recyclerViewBadges.adapter = badgesAdapter

        // The coroutine only moves the call to the IO dispatcher; the request itself runs on the
        // Volley queue, and Volley delivers responses on the main thread, where the adapter is
        // updated.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                getBadges(uid, badges, badgesAdapter!!, "read_award")
            }
        }

    }

    fun getBadges(
        uid: String,
        badges: MutableList<Badges>,
        badgesListAdapter: BadgesAchievementAdapter,
        read_key: String
    ) {
        // This is overwritten from the top-level "awards" field on every loop pass, so every badge
        // gets the same value.
        var awards = ""
        // Tag used to cancel the request
        val tag_string_req = "req_badges_list"
        val strReq: StringRequest = object : StringRequest(
            Method.POST,
            AppConfig.URL_USERPROFILE, { response: String? ->
                try {
                    val jObj = JSONObject(response.toString())
                    val error = jObj.getBoolean("error")
                    if (!error) {

                        val badgesArray = jObj.getJSONArray("badges")
                        val jsonMainNodeLength = badgesArray.length()
                        // An empty array adds nothing and skips the adapter refresh.
                        if (badgesArray.length() != 0) {
                            var name = ""
                            for (i in 0 until jsonMainNodeLength) {
                                val jsonChildNode = badgesArray.getJSONObject(i)
                                awards = jObj.getString("awards")

                                // An empty awards string gives 0; "15" gives 15.
                                val prize =
                                    if (awards.isEmpty()) {
                                        0
                                    } else {
                                        awards.toInt()
                                    }

                                // "dv" is the fallback when no language preference has been saved.
                                val languageKey = Helper.loadSharedPreference(
                                    "keyLan",
                                    "keysharedLan",
                                    "dv"
                                )
                                val languagedevice = Helper.deviceLanguage

                                // An explicit saved key wins over the device language. For
                                // example, device "ar" with key "fr" fails the first two branches
                                // and reaches the third, so it uses name_fr. Device "fr" with key
                                // "dv" takes the first branch.
                                name = if (languagedevice.equals("fr") && (languageKey.equals("dv") || languageKey.equals(
                                        "lanDevice"
                                    ))
                                ) {
                                    jsonChildNode.getString("name_fr")
                                } else if (languagedevice.equals("ar") && (languageKey.equals("dv") || languageKey.equals(
                                        "lanDevice"
                                    ))
                                ) {
                                    jsonChildNode.getString("name_ar")
                                } else if (languageKey.equals("fr")) {
                                    jsonChildNode.getString("name_fr")
                                } else if (languageKey.equals("ar")) {
                                    jsonChildNode.getString("name_ar")
                                } else {// all other languages use the default name
                                    jsonChildNode.getString("name")
                                }


                                // The one prize value fills all three trailing constructor
                                // arguments.
                                badges.add(
                                    Badges(
                                        jsonChildNode.getInt("id"),
                                        name,
                                        jsonChildNode.getString("image"),
                                        jsonChildNode.getInt("criteria"),
                                        jsonChildNode.getString("type"),
                                        prize,
                                        prize,
                                        prize
                                    )
                                )
                            }
                            // The adapter is notified once, after every badge in the array has
                            // been added.
                            badgesListAdapter.notifyDataSetChanged()
                        }
                    }
                } catch (e: JSONException) {
                    // JSON error
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error: VolleyError ->
                Helper.showSnackBar(this@LatestAchievementsActivity, Helper.volleyHandlerErrors(error), Snackbar.LENGTH_LONG, "action",
                    resources.getString(R.string.lbl_retry), View.OnClickListener { getBadges(uid, badges, badgesListAdapter, read_key) })
            }) {
            // Volley sends these as form-encoded POST body fields.
            override fun getParams(): Map<String, String> {
                // Posting parameters
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = read_key
                params["uid"] = uid
                return params
            }
        }

        // Adding request to request queue
        strReq.setShouldCache(false)
        // The tag lets queued requests be cancelled as a group. If getInstance returns null, no
        // request is sent and nothing happens.
        AppController.getInstance()?.addToRequestQueue(strReq, tag_string_req)
    }

    /**
     * Sets up the action bar.
     */
    private fun setupActionBar() {
        // This is null when the theme has no action bar, so the up button is then simply not
        // shown.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Up navigation closes this screen rather than rebuilding a parent from the back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        const val TAG = "LatestAchievementActivity"
    }


    /**
     * This list is shared with the adapter by reference, so adding to it in getBadges changes what
     * is displayed once the adapter is notified.
     */
    var badges: MutableList<Badges> = ArrayList()
    /**
     * This is set in onCreate before getBadges runs, which is why the force unwrap there holds.
     */
    var badgesAdapter: BadgesAchievementAdapter? = null
    private lateinit var session: SessionManager
}
