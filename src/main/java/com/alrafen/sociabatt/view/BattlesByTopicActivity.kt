/*
 * Shows a paged list of battles for one topic, loaded from the server with Volley POST requests.
 * onCreate takes the topic id from the launching intent, binds the RecyclerView to an adapter that
 * shares battleList, and loads page 0. Pull-to-refresh clears the adapter and reloads page 0, and
 * the endless scroll listener asks for later pages. loadBattlesByTopics shows either the shimmer
 * placeholder on a first load or the bottom progress bar on a later page, turns each JSON battle
 * into a Battle appended to battleList, then notifies the adapter. A failed request shows a
 * snackbar whose retry action repeats the same call.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BattlesListAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject

class BattlesByTopicActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in onCreate after the RecyclerView is set up; the refresh listener calls resetState
     * on it so paging starts over after a reload.
     */
    protected var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: BattlesListAdapter? = null
    /**
     * Shared with the adapter, which receives it cast to ArrayList; every successful response
     * appends to it, so later pages build on earlier ones.
     */
    private var battleList: MutableList<Battle>? = null
    private var session: SessionManager? = null
    var isLoadMore: Boolean = false
    private var pBar: ProgressBar? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearLayoutShimmer: ConstraintLayout? = null
    /**
     * Read from the intent extras and sent as the topic_id request parameter.
     */
    private var topicId: String? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    /**
     * Stored language preference, "dv" when none is saved; together with languageD it picks which
     * country field is read from each battle.
     */
    private var language: String? = null
    private var languageD: String? = null
    var actionBar: ActionBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        languageD = Helper.deviceLanguage

        // The !! throws if the activity is started without extras; a missing topic_id key leaves
        // topicId null.
        val extras = intent.extras!!
        topicId = extras.getString("topic_id")

        setContentView(R.layout.activity_battles_by_topic)

        setupActionBar()

        // Must exist before the adapter is built, because the adapter is given this same list.
        battleList = ArrayList()
        session = SessionManager(applicationContext)

        adapter = BattlesListAdapter(this, session!!, battleList as ArrayList<Battle>)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container) as ShimmerFrameLayout
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container) as ConstraintLayout
        pBar = findViewById(R.id.progressBar) as ProgressBar

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.battle_by_topic_view) as RecyclerView
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = adapter

        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")

        swipeContainer = findViewById(R.id.swipeContainer) as SwipeRefreshLayout
        // Setup refresh listener which triggers new data loading

        swipeContainer!!.setOnRefreshListener {
            // Reloads from page 0 in first-load mode; the spinner is switched off right away, not
            // when the response arrives.
            adapter!!.clear()
            loadBattlesByTopics(false, 0)

            if (swipeContainer != null) {
                if (swipeContainer!!.isRefreshing) {
                    swipeContainer!!.isRefreshing = false
                    scrollListener?.resetState()
                }
            }

        }
        // Configure the refreshing colors
        swipeContainer!!.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light)

        this.scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Shifts the listener's page by one and only loads when the result is above 1: a
                // page of 0 gives p = 1 and nothing is requested, while a page of 1 gives p = 2
                // and page 2 is requested.
                val p = page + 1
                if (p > 1) {
                    loadBattlesByTopics(true, p)
                }
            }
        }
        // Load the next page when the list is scrolled to its end
        recyclerView!!.addOnScrollListener(scrollListener!!)
        // First load uses page 0 in shimmer mode.
        loadBattlesByTopics(false, 0)
    }


    /**
     * Activate actionBar.
     */
    private fun setupActionBar() {

        // May be null, depending on the activity theme; the title is only set later when it is not
        // null.
        actionBar = supportActionBar

        if (null != actionBar) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Move back when navigation button is pressed.
     * @return if true then move back, else nothing happens.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Closes the activity rather than navigating to a parent; returning true marks the event
        // handled.
        this.finish()
        return true
    }

    /**
     * isLoadMore chooses the loading UI and page is sent to the server; both are captured by the
     * request callbacks so that retry repeats the same mode and page.
     */
    private fun loadBattlesByTopics(isLoadMore: Boolean, page: Int) {

        /**
         * Checking if its load for refer instead to clear.
         */
        if (!isLoadMore) {
            // First load: the shimmer plays and the list is hidden until the response handler's
            // delayed task restores it.
            if (mShimmerViewContainer != null) {
                mShimmerViewContainer!!.startShimmer()
            }

            if (linearLayoutShimmer != null)
                linearLayoutShimmer!!.visibility = View.VISIBLE

            if (recyclerView != null)
                recyclerView!!.visibility = View.GONE

        } else {
            // Later pages keep the list visible and show only the bottom progress bar.
            if (pBar != null) {
                pBar!!.visibility = View.VISIBLE
            }
        }

        // Tag used to cancel the request
        val tag_string_req = "req_battles_topic"

        // Volley delivers both listeners on the main thread, so they can change views directly.
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener { response ->

            if (!isLoadMore) {
                //Adding delay for shimmer loading.
                Handler().postDelayed({
                    // Runs SHIMMER_LOAD_TIME after the response arrives; parsing below happens at
                    // once, so the items are already in the list when it is shown.
                    if (linearLayoutShimmer != null)
                        linearLayoutShimmer!!.visibility = View.GONE

                    if (recyclerView != null)
                        recyclerView!!.visibility = View.VISIBLE

                    if (null != mShimmerViewContainer)
                        mShimmerViewContainer!!.stopShimmer()

                }, AppConfig.SHIMMER_LOAD_TIME)


            } else {
                if (pBar != null) {
                    pBar!!.visibility = View.GONE
                }
            }


            // A missing or mistyped field throws JSONException and stops the loop; battles added
            // before that stay in battleList, but notifyDataSetChanged is skipped because it sits
            // inside this try.
            try {

                val jObj = JSONObject(response)
                // getBoolean throws when the key is absent, so this value is never null here.
                val error: Boolean? = jObj.getBoolean("error")


                // error false means the response carries a battles array.
                if (error == false) {

                    val battleArray = jObj.getJSONArray("battles")

                    for (x in 0 until battleArray.length()) {

                        val battleObject = battleArray.getJSONObject(x)
                        val battleId = battleObject.getInt("battleId")
                        val battleUid = battleObject.getString("battleUid")
                        val userId = battleObject.getInt("userId")
                        val userUniqueId = battleObject.getString("userUniqueId")
                        val userName = battleObject.getString("first_name") + " " + battleObject.getString("last_name")

                        // Only "1" or "2" are kept; any other value leaves "0" and isPickExists
                        // false, which is passed to Battle as 1 or 0.
                        var currentUserPick = "0"
                        var isPickExists = false
                        if (battleObject.getString("currentUserPick") == "1") {
                            currentUserPick = "1"
                            isPickExists = true
                        }

                        if (battleObject.getString("currentUserPick") == "2") {
                            currentUserPick = "2"
                            isPickExists = true
                        }

                        var avatarImg = ""
                        // Builds URL_PATH_USER + "<userId>_<userUniqueId>/<userId>_<avatarLink>";
                        // for userId 7, userUniqueId "ab" and avatarLink "p.jpg" the suffix is
                        // "7_ab/7_p.jpg". An empty avatarLink leaves avatarImg empty.
                        if (battleObject.getString("avatarLink") != "") {
                            avatarImg = (AppConfig.URL_PATH_USER
                                    + battleObject.getInt("userId") + "_" + battleObject.getString("userUniqueId")
                                    + "/" + battleObject.getInt("userId") + "_" + battleObject.getString("avatarLink"))
                        }


                        val title = battleObject.getString("title")
                        var country: String = ""

                        // A preference of "dv" or "lanDevice" follows the device language for fr
                        // and ar, otherwise an explicit "fr" or "ar" preference wins, and anything
                        // else reads "country". With device "fr" and preference "ar", the first
                        // two tests fail, the third fails, and country_ar is read.
                        if (languageD == "fr" && (language == "dv" || language == "lanDevice")) {
                            country = battleObject.getString("country_fr")

                        } else if (languageD == "ar" && (language == "dv" || language == "lanDevice")) {
                            country = battleObject.getString("country_ar")

                        } else if (language == "fr") {
                            country = battleObject.getString("country_fr")

                        } else if (language == "ar") {
                            country = battleObject.getString("country_ar")

                        } else {
                            country = battleObject.getString("country")

                        }
                        // An empty localized name falls back to the default country field.
                        if (country == "") {
                            country = battleObject.getString("country")
                        }

                        val creationDate = battleObject.getString("creation_date")
                        val dateAfterExtend = battleObject.getString("date_after_extend")
                        val endDate = battleObject.getString("end_date")
                        val firstStatement = battleObject.getString("first_statement")
                        val secondStatement = battleObject.getString("second_statement")
                        val firstImage = battleObject.getString("first_image")
                        val secondImage = battleObject.getString("second_image")
                        val votesCount = battleObject.getInt("votes_count")
                        val repliesCount = battleObject.getInt("replies_count")
                        val status = battleObject.getInt("status")

                        val topicName = battleObject.getString("topicName")
                        val topicImg = battleObject.getString("topicImg")
                        val topicId = battleObject.getString("topicId")

                        val voteSideOneCount = battleObject.getString("vote_sideone_count")
                        val voteSideTwoCount = battleObject.getString("vote_sidetwo_count")

                        val permissionId = battleObject.getString("battles_permission_id")
                        val permName = battleObject.getString("perm_name")
                        val type = battleObject.getString("type")

                        // Both bars are computed by Helper from each side's count and the total
                        // votes, passed as strings.
                        val percentageBarOne = Helper.getPercentageValues(battleObject.getString("vote_sideone_count"), battleObject.getString("votes_count"))
                        val percentageBarTwo = Helper.getPercentageValues(battleObject.getString("vote_sidetwo_count"), battleObject.getString("votes_count"))

                        val pickValue = battleObject.getString("pickValue")
                        val lifeTime = battleObject.getString("lifeTime")

                        // Only an int of 1 counts as favorite; any other value is false.
                        val isFavorite = battleObject.getInt("favorite") == 1

                        val battle = Battle(battleId, battleUid, userId, userUniqueId, userName, avatarImg
                                , title, country, creationDate,dateAfterExtend, endDate,
                                firstStatement, secondStatement, firstImage, secondImage, votesCount
                                , repliesCount, isFavorite, status, topicName, topicImg, topicId, currentUserPick
                                , if (isPickExists) 1 else 0, percentageBarOne, percentageBarTwo, voteSideOneCount, voteSideTwoCount
                                , permissionId, permName, type, pickValue, lifeTime)

                        battleList!!.add(battle)
                    }

                    if (actionBar != null) {
                        // The title uses the topic name of the first battle in battleList,
                        // followed by the topic label.
                        actionBar!!.title = battleList!![0].topicName + " " + applicationContext.resources.getString(R.string.lbl_battle_topics)
                    }

                } else {
                    // When the server reports error, only load-more shows a toast; a first load
                    // shows nothing extra.
                    if (isLoadMore)
                        Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_no_battles_load), Toast.LENGTH_LONG)
                }

                // Redraws the whole list after each response, whether it added items or not.
                adapter?.notifyDataSetChanged()

            } catch (e: JSONException) {
                // JSON error
                e.printStackTrace()

            }

        }, Response.ErrorListener { error ->


            Log.e(TAG, " Error: " + error.message)
            // Only the load-more progress bar is hidden; in first-load mode the shimmer and the
            // hidden list stay as they are until a retry succeeds.
            if (isLoadMore && pBar != null) {
                pBar!!.visibility = View.GONE
            }
            // Helper turns the Volley error into the text shown in the snackbar.
            val errorMessage = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this, errorMessage, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry), object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Retry requests the page that failed, in the same mode.
                    loadBattlesByTopics(isLoadMore, page)
                }

            })


        }) {

            /**
             * Passing the request parameters
             */
            override fun getParams(): Map<String, String?> {
                // Sent as form fields of the POST body; page is the decimal string of the page
                // number, and uid comes from the session.
                val params = HashMap<String, String?>()
                params["post_type"] = "read_battles_by_topic"
                params["page"] = page.toString()
                params["uid"] = session!!.getUserId().toString()
                params["topic_id"] = topicId

                return params
            }
        }

        // Turns off caching so a refresh always goes to the server.
        strReq.setShouldCache(false);

        val socketTimeout = 0 //0 seconds
        // Timeout as given by socketTimeout, at most one retry, and a backoff multiplier of 1 so
        // the timeout does not grow between attempts.
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        strReq.retryPolicy = policy

        // Adding request to request queue
        if (AppController.getInstance() != null) {
            // The tag lets queued requests be cancelled by name; if there is no AppController
            // instance nothing is sent and the loading UI stays on.
            AppController.getInstance()!!.addToRequestQueue(strReq, tag_string_req)
        }

    }

    companion object {
        /**
         * Used as the log tag for request errors.
         */
        private val TAG = BattlesByTopicActivity::class.java.getSimpleName()
    }

    /**
     * Required by View.OnClickListener; the body is empty, so a click routed here does nothing.
     */
    override fun onClick(view: View) {

    }
}
