/*
 * Shows the session user's favorite battles as a paged list fetched by POST from the battles
 * endpoint. onCreate builds the list, the adapter and the endless scroll listener, then requests
 * page 0, and further scrolling calls loadMyFavoriteBattles for later pages. Each response parses
 * JSON rows into Battle objects and appends them to battleList, the same list the adapter holds,
 * then refreshes the adapter and the empty-state view. A first load covers the list with a shimmer
 * placeholder, later pages use the progress bar, and a failure offers a retry of the same page.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.google.android.material.snackbar.Snackbar
import org.json.JSONArray
import org.json.JSONException

open  class FavoriteBattlesActivity : BaseActivity() {
    /**
     * Shared with the adapter; parsed rows are only appended here and never cleared, so each page
     * adds to what is already shown.
     */
    var battleList: MutableList<Battle>? = null
    var session: SessionManager? =null
    var linearLayoutShimmer: ConstraintLayout? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearNoBattles: ConstraintLayout? = null
    var recyclerView: RecyclerView? = null
    var adapter: BattlesListAdapter? = null
    var pBar: ProgressBar? = null
    /**
     * The saved app language choice, read with "dv" as its default; together with languageD it
     * picks which localized country field a battle shows.
     */
    var language: String? = null
    var languageD: String? = null
    companion object{
        private const val TAG = "FavoriteBattlesActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_battles)
        setupActionBar()
        language = Helper.loadSharedPreference("keyLan","keysharedLan","dv")
        languageD = Helper.getDeviceLanguage()
        session =  SessionManager(applicationContext)
        pBar = findViewById<ProgressBar>(R.id.progressBar)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        battleList = ArrayList()
        // The casts hand the adapter the very ArrayList created above, so rows added in the
        // response listener appear once notifyDataSetChanged is called.
        adapter = BattlesListAdapter(this, session as SessionManager, battleList as ArrayList<Battle>)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.favorite_battles_view)
        recyclerView?.setLayoutManager(mLayoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        recyclerView?.setAdapter(adapter)
        linearNoBattles = findViewById(R.id.linear_nofav_battles)

        val endlessScrollListener: EndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Passes only for page values above 0 and asks for the following page, so page 1
                // requests page 2; page 0 itself is requested once at the end of onCreate.
                if (page + 1 > 1) {
                    loadMyFavoriteBattles(page + 1, true)
                }
            }
        }
        recyclerView?.addOnScrollListener(endlessScrollListener)
        // Starts in first-load mode, so the shimmer covers the list while the first page is
        // fetched, not the progress bar.
        loadMyFavoriteBattles(0,false)

    }
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
    /**
     * Requests one page of favorites and appends the parsed battles. isLoadMore picks the loading
     * indicator (shimmer with the list hidden, or the progress bar) and is passed unchanged into
     * the retry action.
     */
    fun loadMyFavoriteBattles(page: Int, isLoadMore: Boolean) {
        if (!isLoadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else pBar?.visibility = View.VISIBLE

        val jsonObjRequest: StringRequest = object : StringRequest(Method.POST,
            AppConfig.URL_BATTLES,
            com.android.volley.Response.Listener<String> { response: String? ->
                if (!isLoadMore) {
                    // The shimmer stays up for SHIMMER_LOAD_TIME after the response arrives before
                    // the list is revealed; the parsing below runs at once, not after this delay.
                    Handler().postDelayed( {
                        linearLayoutShimmer?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                        mShimmerViewContainer?.stopShimmer()
                    }, AppConfig.SHIMMER_LOAD_TIME)
                } else pBar?.visibility = View.GONE

                try {
                    val jsonArray = JSONArray(response)
                    var pick: String
                    var pickedUp: Int
                    var avatar: String
                    var SideOneper: String
                    var SideTwoper: String
                    var pickValue: String
                    var country: String
                    val length = jsonArray.length()
                    val appLanguage = language
                    val appLanguageDevice = languageD
                    for (i in 0 until length) {
                        val jsonobject = jsonArray.getJSONObject(i)
                        pick = "0"
                        pickedUp = 0
                        // currentUserPick "1" or "2" records which side the user chose and sets
                        // pickedUp to 1; any other value keeps pick "0" and pickedUp 0.
                        if (jsonobject.getString("currentUserPick") == "1") {
                            pick = "1"
                            pickedUp = 1
                        }
                        if (jsonobject.getString("currentUserPick") == "2") {
                            pick = "2"
                            pickedUp = 1
                        }
                        avatar =""
                        // An empty avatarLink leaves avatar empty; otherwise the URL is built
                        // inside the user's folder, e.g. userId 7, userUniqueId "ab" and
                        // avatarLink "p.jpg" give URL_PATH_USER + "7_ab/7_p.jpg".
                        if (jsonobject.getString("avatarLink") != "")
                            avatar = AppConfig.URL_PATH_USER + jsonobject.getInt("userId")+"_"+ jsonobject.getString("userUniqueId")+"/"+ jsonobject.getInt("userId")+"_" + jsonobject.getString("avatarLink")
                        // Each side's percentage comes from Helper, using that side's vote count
                        // against votes_count, both passed as strings.
                        SideOneper = Helper.getPercentageValues(jsonobject.getString("vote_sideone_count"), jsonobject.getString("votes_count"))
                        SideTwoper = Helper.getPercentageValues(jsonobject.getString("vote_sidetwo_count"), jsonobject.getString("votes_count"))
                        pickValue = jsonobject.getString("pickValue")
                        // When the app language is "dv" or "lanDevice", the device language
                        // decides: fr gives country_fr and ar gives country_ar. Otherwise an app
                        // language of fr or ar decides, and anything else uses the plain country
                        // field; e.g. app "dv" on an "en" device falls through to country.
                        country = if (appLanguageDevice == "fr" && (appLanguage == "dv" || appLanguage == "lanDevice")) {
                            jsonobject.getString("country_fr")
                        } else if (appLanguageDevice == "ar" && (appLanguage == "dv" || appLanguage == "lanDevice")) {
                            jsonobject.getString("country_ar")
                        } else if (appLanguage == "fr") {
                            jsonobject.getString("country_fr")
                        } else if (appLanguage == "ar") {
                            jsonobject.getString("country_ar")
                        } else {
                            jsonobject.getString("country")
                        }
                        // An empty localized name falls back to the plain country field.
                        if (country == "") {
                            country = jsonobject.getString("country")
                        }
                        battleList!!.add(Battle(
                            jsonobject.getInt("battleId"),
                            jsonobject.getString("battleUid"),
                            jsonobject.getInt("userId"),
                            jsonobject.getString("userUniqueId"),
                            jsonobject.getString("first_name") + " " + jsonobject.getString("last_name"),
                            avatar,
                            jsonobject.getString("title"),
                            country,
                            jsonobject.getString("creation_date"),
                            jsonobject.getString("date_after_extend"),
                            jsonobject.getString("end_date"),
                            jsonobject.getString("first_statement"),
                            jsonobject.getString("second_statement"),
                            jsonobject.getString("first_image"),
                            jsonobject.getString("second_image"),
                            jsonobject.getInt("votes_count"),
                            jsonobject.getInt("replies_count"),
                            true,
                            jsonobject.getInt("status"),
                            jsonobject.getString("topicName"),
                            jsonobject.getString("topicImg"),
                            jsonobject.getString("topicId"),
                            pick,
                            pickedUp,
                            SideOneper,
                            SideTwoper,
                            jsonobject.getString("vote_sideone_count"),
                            jsonobject.getString("vote_sidetwo_count"),
                            jsonobject.getString("battles_permission_id"),
                            jsonobject.getString("perm_name"),
                            jsonobject.getString("type"),
                            pickValue,
                            jsonobject.getString("lifeTime")
                        )
                            )
                    }
                    // Runs after all rows are added, so the empty view reflects the final list
                    // size; an empty JSON array shows the no-favorites layout.
                    updateEmptyActivityLayout()
                    adapter?.notifyDataSetChanged()
                } catch (e: JSONException) {
                    // A missing or mistyped key stops the whole loop: rows added before it stay in
                    // battleList, but this response then refreshes neither the empty view nor the
                    // adapter.
                    e.printStackTrace()
                }
            },
            com.android.volley.Response.ErrorListener { error: VolleyError ->
                val message: String? = Helper.volleyHandlerErrors(error)
                // Only the progress bar is hidden here; the retry action re-runs this method,
                // which shows the matching indicator again.
                if (isLoadMore) pBar?.visibility = View.GONE
                // Retry repeats the same page in the same mode.
                Helper.showSnackBar(this@FavoriteBattlesActivity, message, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { view: View? ->
                    loadMyFavoriteBattles(page, isLoadMore)
                })
            })
        {
            override
            // Sends the session user id, the fixed post_type and the page number as form fields of
            // the POST body.
            fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                // session is assigned in onCreate before the first request, so the !! holds for
                // requests this activity starts.
                params["uid"] = session!!.getUserId().toString()
                params["post_type"] = "read_my_favorite_battles"
                params["page"] = page.toString()
                return params
            }
        }
        // Caching is off, so every call, a retry included, goes to the network.
        jsonObjRequest.setShouldCache(false)
        // Volley reads these arguments as initial timeout in milliseconds (0 here), maximum
        // retries (1) and backoff multiplier (Volley's default).
        jsonObjRequest.setRetryPolicy(DefaultRetryPolicy(
            0,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // The request is queued under the tag "req_my_favorite_battles"; because of the ?.,
        // nothing is sent when getInstance() returns null.
        AppController.getInstance()?.addToRequestQueue(jsonObjRequest, "req_my_favorite_battles")
    }

    /**
     * Shows the no-favorites layout when battleList is empty and hides it otherwise.
     */
    fun updateEmptyActivityLayout() {
        linearNoBattles?.visibility = View.GONE
        if (battleList!!.size == 0) {
            linearNoBattles?.visibility = View.VISIBLE
        } else linearNoBattles?.visibility = View.GONE
    }

}
