/*
 * Shows one user's profile and lets the viewer follow, message, unblock, report or approve that
 * user. onCreate binds views through profileView and takes the profile key from a deep link or the
 * "uid" extra. It stores that key as session.profileId, then queues Volley POSTs for the profile
 * (only when a key was found), for suggested people and for badges. Inline callbacks fill the
 * badge and suggestion lists, while the profile reply goes to a listener class given this
 * activity. Taps arrive in onClick, which sends follow, approve and decline requests and passes
 * follow replies to updateUIOnFollow; the flags set there (isFriend, isBlocked, isNotify) then
 * decide the settings dialog items and which views show.
 */
package com.alrafen.sociabatt.view

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.shimmer.ShimmerFrameLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.BadgesProfileAdapter
import com.alrafen.sociabatt.adapter.SuggestedPeopleAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.asynctask.AsyncTaskParams
import com.alrafen.sociabatt.asynctask.SetReporting
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Badges
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.model.UserProfile
import com.alrafen.sociabatt.preferences.SettingsActivity
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.SQLiteHandler
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.VolleyHelper

import java.util.Date
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that also serves as the click listener for its own views. It owns the follow-state
 * flags below, which onClick, updateUIOnFollow, the block/unblock methods and
 * onOptionsItemSelected read and write.
 */
class UserProfileActivity : BaseActivity(), View.OnClickListener {

    private lateinit var favTopicsIcon: ImageView
    private lateinit var topSupporterIcon: ImageView
    private lateinit var myDebatesIcon: ImageView
    private lateinit var blockMessageLayout: ConstraintLayout
    private lateinit var followersLayout: ConstraintLayout
    private lateinit var followingLayout: ConstraintLayout
    private lateinit var battlesLayout: ConstraintLayout
    /**
     * Public and never assigned in this class. Readers use ?., sit under NullPointerException
     * handlers, or use !! where a loaded profile is assumed: onRestart after its guard, the
     * edit-result branch and the Follow tap.
     */
    var userProfile: UserProfile? = null

    lateinit var btnFollow: Button
    lateinit var btnEdit: Button
    lateinit var btnMessage: Button
    lateinit var btnUnblock: Button
    lateinit var ivUserProfile: SimpleDraweeView

    lateinit var txtFullName: TextView
    lateinit var txtHeadline: TextView
    lateinit var txtCountry: TextView
    lateinit var txtBio: TextView
    lateinit var txtCountBattles: TextView
    var txtCountfavTopics: TextView? = null
    lateinit var txtFollowingCount: TextView
    lateinit var txtFollowersCount: TextView
    lateinit var favTopicsLayout: TextView
    lateinit var topSupportersLayout: TextView
    lateinit var myDebates: TextView

    lateinit var linearFollow: ConstraintLayout
    lateinit var linearApprove:ConstraintLayout
    lateinit var txtApprovePhrase:TextView

    lateinit var winLoseLayout: ConstraintLayout
    private lateinit var resultLayout: ConstraintLayout
    private lateinit var badgesLayout: ConstraintLayout
    private lateinit var userData:ConstraintLayout

    lateinit var txtWinPerc: TextView
    lateinit var txtLossPerc: TextView
    lateinit var txtDrawPerc: TextView

    lateinit var mShimmerViewContainer: ShimmerFrameLayout

    lateinit var session: SessionManager
    lateinit var db: SQLiteHandler

    lateinit var txtBlockMessage: TextView
    private lateinit var txtNobadges: TextView

    private var actionBar: ActionBar? = null
    private lateinit var suggestedPeopleList: MutableList<User>
    private lateinit var adapterPeople: SuggestedPeopleAdapter
    private lateinit var suggestedPeopleTV: TextView

    /**
     * Set true by a "requested" result and false by "unfollowed" or "unrequested" in
     * updateUIOnFollow.
     */
    private  var isRequest = false

    var b: Bundle? = null
    /**
     * Current photo address. onRestart rebuilds it from session fields, the full-image result
     * replaces it with the crop URI (null included), and a photo tap passes it on as imagePath.
     */
    var imgUrl: String? = null
    /**
     * Profile key from the deep link or the "uid" extra; executeReporting sends it, and the photo
     * tap passes it as visitedUserId.
     */
    var uid: String? = null
    /**
     * Written only by updateUIOnBlock and updateUIOnUnBlock; when true the settings dialog uses
     * the blocked item list, whatever the other flags are.
     */
    var isBlocked = false
    /**
     * Becomes true after a "followed" result. It can open the Followers/Following lists through
     * isVisibleTo, turns a Follow tap into an unfollow confirmation, and makes unblocking lower
     * the follower count.
     */
    var isFriend = false
    /**
     * Status sent with each follow request; onClick computes it from userProfile.isFollowing just
     * before sending.
     */
    var friendStatus = 0
    /**
     * Nullable: null and any value other than 1 both pick user_setting_options_on for a followed
     * profile. Block, unfollow and unrequest reset it to 0.
     */
    var isNotify: Int? = null
    /**
     * Used in the unfollow and unblock dialog texts and the unblock event bundle; this class never
     * assigns it, so it reads as empty unless set from outside.
     */
    var userFirstName: String = ""

    /**
     * Sent as the comment in executeReporting; this class never changes it from empty, while
     * reasonText is overwritten on every report.
     */
    var reasonComment: String = ""
    var reasonText: String = ""
    /**
     * Intent data URI; when present, its "uid" query parameter is used instead of the extras.
     */
    var appLinkData: Uri? = null

    lateinit var swipeRefreshProfile:SwipeRefreshLayout
    private lateinit var redCardCount: TextView
    /**
     * Backing list handed to badgesAdapter; getBadges only appends to it and never clears it
     * before adding.
     */
    private var badges :MutableList<Badges> = ArrayList()
    private lateinit var  badgesAdapter: BadgesProfileAdapter
    lateinit var linearLayoutShimmer:ConstraintLayout

    /**
     * Saved language choice, read once in onCreate. getBadges reloads the same preference into a
     * local per badge and takes only languageD from these fields.
     */
    var language: String? = null
    var languageD: String? = null
    var shimmerLoading: Boolean = true

    /**
     * Order matters here. The badge adapter and profileView bind the lateinit views before
     * readUserProfile touches them, session exists before profileId is written, and
     * suggestedPeopleList exists before its adapter is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        val recyclerViewBadges = findViewById<RecyclerView>(R.id.recyclerview_badges)
        val latestAchievements = findViewById<ConstraintLayout>(R.id.wrapper_latest_Achievements);
        latestAchievements.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // uid is this screen's own profile; session.profileId is overwritten by every
                // profile screen opened later.
                startActivity(Intent(this@UserProfileActivity, LatestAchievementsActivity::class.java)
                    .putExtra("uid", "$uid" ))
            }
        })
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewBadges.layoutManager = mLayoutManager
        badgesAdapter = BadgesProfileAdapter(badges)
        recyclerViewBadges.adapter = badgesAdapter
        profileView()

        language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        // Device language. getBadges compares it with "fr" and "ar" only when the saved choice is
        // "dv" or "lanDevice".
        languageD = Helper.getDeviceLanguage()
        //  Progress dialog
        val pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)

        session = SessionManager(applicationContext)
        db = SQLiteHandler(applicationContext)
        PreferenceManager.getDefaultSharedPreferences(AppController.context)


        val i = intent
        appLinkData = i.data

        if (!session.isLoggedIn) {
            startActivity(Intent(this@UserProfileActivity, SocialLoginActivity::class.java))
            finish()
        }
        // A deep-link uid takes precedence over intent extras. In both cases profileId is stored
        // in the session, because the options menu and getBadges read it from there.
        if (appLinkData != null) {

            uid = appLinkData!!.getQueryParameter("uid")
            session.profileId = uid
            readUserProfile(uid)
        } else {
            // b is assigned only on this extras path. After a deep-link open it stays null; the
            // photo click, report, block and notifications use uid.
            b = intent.extras
            // With neither a deep link nor extras, uid stays null and no profile request is sent,
            // while session.profileId keeps whatever value it already had.
            if (b != null) {
                uid = b!!.getString("uid")
                session.profileId = uid

                readUserProfile(uid)
            }
        }

        suggestedPeopleList = ArrayList()
        // The cast holds because the list was just created as an ArrayList. The adapter is given
        // the list that the suggestions callback appends to before calling notifyDataSetChanged.
        adapterPeople = SuggestedPeopleAdapter(this,session,suggestedPeopleList as ArrayList<User>,"profile")

        // suggested people
        val layoutManagerPeople = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val recyclerViewPeople = findViewById<View>(R.id.suggested_people_view) as RecyclerView
        recyclerViewPeople.layoutManager = layoutManagerPeople
        recyclerViewPeople.itemAnimator = DefaultItemAnimator()
        recyclerViewPeople.adapter = adapterPeople
        // Loads the first page (0) without refresh, so results are appended rather than cleared
        // first.
        loadSuggestedPeople(false, 0)
        suggestedPeopleTV?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                Helper.setFirebaseLogEvent("suggested_people",bundle)
                this@UserProfileActivity.startActivity(Intent(this@UserProfileActivity,SuggestedPeopleActivity::class.java))
            }
        })

        setupActionBar()
        // Reads profileId back from the session, so it uses the key chosen above; the string
        // template turns a null profileId into the text "null".
        getBadges("${session.profileId}", badges, badgesAdapter, "read_badges", recyclerViewBadges)
    }

    /**
     * POSTs to the profile URL through BadgesStringRequest with read_key "read_badges", no cache
     * and IMMEDIATE priority. On success, each entry of last_user_badges becomes a Badges item
     * appended to badgesList, and the adapter is notified once after the loop. An error flag shows
     * the no-badges text, while an empty array with no error leaves both the list and that text
     * unchanged.
     */
    private fun getBadges(uid: String, badgesList: MutableList<Badges>,
                          badgesListAdapter: BadgesProfileAdapter, read_key: String, recyclerViewBadges: RecyclerView) {
        val badgesRequest = object : BadgesStringRequest(this,read_key, uid, badgesList, badgesListAdapter, Request.Method.POST,
            AppConfig.URL_USERPROFILE, Response.Listener<String> { response ->
            try {
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")
                // check for error
                if (!error) {
                    val jsonArray = jObj.getJSONArray("last_user_badges")
                    val arraySize = jsonArray.length()
                    // awards_balance is kept as text for the counter and parsed with toInt for
                    // every badge item.
                    val awardPoints = jObj.getString("awards_balance")
                    Log.d("zee", "zee badges"+jsonArray)
                    if (jsonArray.length() != 0) {
                        for (i in 0 until arraySize) {
                            val details = jsonArray.getJSONObject(i)
                            var name = ""
                            var language = Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
                            // The device language applies only when the saved choice is "dv" or
                            // "lanDevice"; otherwise the saved choice picks the field. Example:
                            // device "fr" with saved "dv" gives name_fr, device "fr" with saved
                            // "ar" gives name_ar, and saved "en" gives name.
                            name = if(languageD == "fr" && (language == "dv" || language == "lanDevice")){
                            details.getString("name_fr")
                        }else if(languageD == "ar" && (language == "dv" || language == "lanDevice")){
                            details.getString("name_ar")
                        }
                            else{
                             if(language == "fr"){
                                details.getString("name_fr")
                            }else if(language == "ar"){
                                details.getString("name_ar")
                            }else{
                                details.getString("name")
                            }
                        }
                            // An empty localized name falls back to the default name field.
                            if(name== ""){
                                name = details.getString("name")
                            }
                            // Written once per badge with the same value, so an empty array leaves
                            // the counter as it was.
                            redCardCount.text = awardPoints
                            badgesList.add(Badges(details.getInt("id"), name, details.getString("image"),
                                details.getInt("criteria"),details.getString("type"),awardPoints.toInt(),0,0))
                        }
                            badgesListAdapter.notifyDataSetChanged()
                    }

                } else {
                    txtNobadges.visibility = View.VISIBLE
                }
            } catch (e: JSONException) {
                e.printStackTrace()

            }
        }, Response.ErrorListener {obj -> obj.printStackTrace() }){
            // IMMEDIATE lets Volley dispatch this ahead of lower-priority requests waiting in the
            // queue.
            override fun getPriority(): Request.Priority = Request.Priority.IMMEDIATE
        }
        // With caching off, Volley fetches the badges from the network each time instead of
        // serving a stored response.
        badgesRequest.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(badgesRequest, "req_badges_list")
    }
    /**
     * Runs only on the viewer's own profile, meaning the profile uid equals the session uid or the
     * numeric id as text. It rebuilds the photo URL from session fields so that a picture changed
     * while the screen was stopped shows up. Example: userId 7, userUid "ab" and userImg "p.jpg"
     * give URL_PATH_USER + "7_ab/7_p.jpg". An empty userImg leaves imgUrl as "", and the profile's
     * avatarUrl is shown instead.
     */
    override fun onRestart() {
        super.onRestart()
        if (userProfile?.uid != null && userProfile?.uid != "") {
        if (userProfile!!.uid == session.userUid || userProfile!!.uid == "" + session.userId) {
            imgUrl = if (session.userImg == "") {

                ""
            } else {
                AppConfig.URL_PATH_USER + session.userId + "_" + session.userUid + "/" + session.userId + "_" + session.userImg
            }

            var uri = Uri.parse(imgUrl)
            if (imgUrl == ""){
                uri = Uri.parse(userProfile!!.avatarUrl)
            }
            if (ivUserProfile != null) {
                ivUserProfile!!.setImageURI(uri)
            }
        }
        }
    }

    /**
     * Handles the two request codes from the companion. A null data intent skips both branches,
     * and so does a screen that finished without setting a result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_FULL_IMAGE && data != null) {
            // imgUrl takes the returned crop URI as is, so a result without one sets imgUrl to
            // null before the removed-image check.
            imgUrl = data.getStringExtra("mCropImageUri")
            if (imgUrl != null) {
                val oldImageName = data.getStringExtra("oldImageName")
                // Stored so the next photo tap passes it back to the full-image screen as
                // oldImageName.
                session.oldUserImg = oldImageName

                val uri = Uri.parse(imgUrl)
                if (ivUserProfile != null) {
                    ivUserProfile!!.setImageURI(uri)
                }
            } else if (data.getStringExtra("image_removed") != null && data.getStringExtra("image_removed") == "true") {

                // Only the exact text "true" resets the view to the bundled avatar; imgUrl is left
                // null.
                if (ivUserProfile != null) {
                    ivUserProfile!!.setImageResource(R.drawable.user_avatar)
                }
            }

        }
        if (requestCode == REQUEST_EDIT_PROFILE && data != null) {
            txtHeadline.text = data.getStringExtra("headline")
            txtFullName.text = data.getStringExtra("fullName")
            txtBio.text = data.getStringExtra("bio")
            // Hides the bio line when the edited bio is empty; a missing extra also ends up as
            // empty text.
            txtBio.visibility = if (txtBio.text.isEmpty()) View.GONE else View.VISIBLE
            txtCountry.text = data.getStringExtra("location")
            if (data.getStringExtra("mCropImageUri") != null) {
                val uri = Uri.parse(data.getStringExtra("mCropImageUri"))
                if (ivUserProfile != null) {
                    ivUserProfile!!.setImageURI(uri)
                }
            } else {
                // Without a new crop URI, the loaded profile's avatarUrl is reapplied, which needs
                // userProfile to be set.
                val uri = Uri.parse(userProfile!!.avatarUrl)
                if (ivUserProfile != null) {
                    ivUserProfile!!.setImageURI(uri)
                }
            }
        }
    }

    /**
     * supportActionBar is null when the theme has no action bar; in that case the title, flat
     * elevation and Up arrow are all skipped.
     */
    private fun setupActionBar() {
        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar!!.title = AppController.context?.resources?.getString(R.string.lbl_item_profile)
            actionBar!!.elevation = 0f
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }


    /**
     * Binds every view, registers this activity as the click listener for the tappable ones, and
     * resets texts to blank and counts to "0". The "0" values matter because updateUIOnFollow and
     * updateUIOnUnBlock parse txtFollowersCount with toInt. Follow, Message and Unblock start
     * INVISIBLE and the approve bar starts GONE, so later profile and follow handling decides what
     * to reveal.
     */
    private fun profileView() {
        blockMessageLayout = findViewById(R.id.block_message)
        followersLayout = findViewById(R.id.layout_followers)
        followersLayout.setOnClickListener(this)
        followingLayout = findViewById(R.id.layout_following)
        followingLayout.setOnClickListener(this)
        battlesLayout = findViewById(R.id.layout_battles)
        battlesLayout.setOnClickListener(this)
        txtBlockMessage = findViewById(R.id.txt_block_message)
        btnFollow = findViewById(R.id.btn_follow)
        btnFollow.setOnClickListener(this)
        btnMessage = findViewById(R.id.btn_message)
        btnMessage.setOnClickListener(this)
        linearFollow = findViewById(R.id.linear_follow)
        btnEdit = findViewById(R.id.btn_edit)
        btnEdit.setOnClickListener(this)
        btnUnblock = findViewById(R.id.btn_unblock)
        btnUnblock.setOnClickListener(this)

        btnFollow.visibility = View.INVISIBLE
        btnMessage.visibility = View.INVISIBLE
        btnUnblock.visibility = View.INVISIBLE

        linearApprove = findViewById(R.id.linear_approve)
        if (linearApprove != null){
            linearApprove.visibility = View.GONE
        }
        val btnApprove = findViewById<Button>(R.id.btn_approve)
        btnApprove.setOnClickListener(this)
        val btnDecline = findViewById<Button>(R.id.btn_decline)
        btnDecline.setOnClickListener(this)
        txtApprovePhrase = findViewById(R.id.txt_aprove_phrase)

        txtFollowingCount = findViewById(R.id.txt_count_following)
        txtFollowersCount = findViewById(R.id.txt_count_followers)
        txtWinPerc = findViewById(R.id.txt_win_perc)
        txtLossPerc = findViewById(R.id.txt_loss_perc)
        txtDrawPerc = findViewById(R.id.txt_draw_perc)
        txtNobadges = findViewById(R.id.tv_nobadges)
        if(txtNobadges != null){
            txtNobadges.visibility = View.GONE
        }
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        swipeRefreshProfile = findViewById(R.id.swipe_refresh_profile)
        redCardCount = findViewById(R.id.txt_cards_count)
        // Pull-to-refresh is handled by ProfileRefreshListener, which receives this activity.
        swipeRefreshProfile.setOnRefreshListener(ProfileRefreshListener(this))
        topSupportersLayout =  findViewById(R.id.top_supporters)
        topSupportersLayout?.setOnClickListener(this)
        myDebates =  findViewById(R.id.my_debates)
        myDebates?.setOnClickListener(this)
        myDebatesIcon = findViewById(R.id.ic_my_debates)
        myDebatesIcon?.setOnClickListener(this)
        topSupporterIcon = findViewById(R.id.ic_top_supporters)
        topSupporterIcon?.setOnClickListener(this)
        favTopicsIcon = findViewById(R.id.ic_fav_topics)
        favTopicsIcon?.setOnClickListener(this)
        winLoseLayout = findViewById(R.id.win_lose)
        resultLayout = findViewById(R.id.result_layout)
        badgesLayout = findViewById(R.id.badges_layout)
        userData = findViewById(R.id.user_data)
        if (winLoseLayout != null) winLoseLayout.setOnClickListener(this)
        favTopicsLayout = findViewById(R.id.fav_topics)
        favTopicsLayout.setOnClickListener(this)
        txtFullName = findViewById(R.id.txt_full_name)
        txtHeadline = findViewById(R.id.txt_headline)
        txtCountry = findViewById(R.id.txt_county)
        txtBio = findViewById(R.id.txt_bio)
        txtCountBattles = findViewById(R.id.txt_count_battles)
        ivUserProfile = findViewById(R.id.user_profile_photo)
        ivUserProfile?.setMinimumWidth(100)
        ivUserProfile?.setOnClickListener(this)

        this.txtFullName?.setText("")
        this.txtHeadline?.setText("")
        this.txtCountry?.setText("")
        this.txtBio?.setText("")
        this.txtCountBattles?.setText("0")
        this.txtCountfavTopics?.setText("0")
        this.txtFollowingCount?.setText("0")
        this.txtFollowersCount?.setText("0")
        (application as AppController).setTypeface(btnDecline)
        (application as AppController).setTypeface(btnApprove)
        (application as AppController).setTypeface(btnUnblock!!)
        (application as AppController).setTypeface(btnFollow)
        (application as AppController).setTypeface(btnMessage)
        (application as AppController).setTypeface(btnEdit)
        suggestedPeopleTV = findViewById(R.id.follow_name)
    }

    /**
     * Hides the content sections, starts the shimmer and swaps the refreshable content for the
     * shimmer placeholder, so earlier values are not shown during the request. It then queues a
     * POST to URL_USERPROFILE for id with IMMEDIATE priority and no cache. The reply goes to
     * UserProfileResponseListener and failures to ReadProfileErrorListener, both given this
     * activity. This method restores none of the views it hides.
     */
    internal fun readUserProfile(id: String?) {

        if (topSupportersLayout != null) {
            topSupportersLayout.visibility = View.INVISIBLE
        }

        if (txtBio != null) {
            txtBio.visibility = View.INVISIBLE

        }

        if (myDebates != null) {
            myDebates.visibility = View.INVISIBLE
        }

        if (favTopicsLayout != null) {
            favTopicsLayout.visibility = View.INVISIBLE
        }

        if (winLoseLayout != null) {
            winLoseLayout.visibility = View.INVISIBLE
        }

        if (mShimmerViewContainer != null){
            mShimmerViewContainer.startShimmer()
        }
        if (swipeRefreshProfile != null){
            swipeRefreshProfile.visibility = View.GONE
        }
        if (linearLayoutShimmer != null){
            linearLayoutShimmer.visibility= View.VISIBLE
        }


        //  Building the request
        val userProfileRequest = object : ReadProfileRequest(this,id, Request.Method.POST,
                AppConfig.URL_USERPROFILE, UserProfileResponseListener(this), ReadProfileErrorListener(this)) {

            override fun getPriority(): Request.Priority = Request.Priority.IMMEDIATE
        }

        userProfileRequest.setShouldCache(false)

        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(userProfileRequest, "req_load_userprofile")

    }

    /**
     * Compares session.profileId with both forms of the viewer's id. If it matches neither, the
     * profile belongs to someone else and the display menu is inflated; otherwise the own-profile
     * menu is used. Returning true always shows the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        if ("" + session.userId != session.profileId && session.userUid != session.profileId) {
            menuInflater.inflate(R.menu.user_profile_display_menu, menu)
        } else {
            menuInflater.inflate(R.menu.user_profile_menu, menu)
        }

        return true
    }


    override fun onBackPressed() {
        super.onBackPressed()
        this@UserProfileActivity.finish()
    }

    /**
     * The Up arrow just closes this screen rather than navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {

        this@UserProfileActivity.finish()
        return true
    }

    /**
     * action_setting_my_profile opens settings and still returns the superclass result.
     * action_setting_profile opens a list dialog whose items depend on the follow flags, and the
     * tapped item is handled by ProfileOptionsListener.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val menuArray: Int

        when (item.itemId) {

            R.id.action_setting_my_profile -> {

                startActivity(Intent(this, SettingsActivity::class.java))
                return super.onOptionsItemSelected(item)
            }
            R.id.action_setting_profile -> {

                // Example: isBlocked false, isFriend true and isNotify null give
                // user_setting_options_on; the same with isNotify 1 gives
                // user_setting_options_off; isFriend false gives user_setting_options; isBlocked
                // true gives user_blocked_setting_options regardless of the others.
                menuArray = if (!isBlocked) {
                    if (isFriend) {
                        if (isNotify == null || isNotify != 1) {
                            R.array.user_setting_options_on
                        } else {
                            R.array.user_setting_options_off
                        }

                    } else {
                        R.array.user_setting_options
                    }
                } else {
                    R.array.user_blocked_setting_options
                }
                MaterialDialog.Builder(this)
                    .items(menuArray)
                    .itemsCallback(ProfileOptionsListener(this))
                        .show()


                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Single handler for every view registered in profileView. The navigation cases run only after
     * the profile has an id. Edit, follow, unblock, photo, approve and decline are then each
     * checked by a separate if.
     */
    override fun onClick(v: View) {

        // A value of 1 allows the Followers/Following lists to open. It becomes 1 when settings is
        // non-null and protect_battles is "0" or isFriend is true, or on the viewer's own profile.
        // A missing profile leaves it 0 through the handlers.
        var isVisibleTo = 0
        try {
            if (userProfile!!.settings != null) {
                if (userProfile!!.settings?.get("protect_battles") == "0" || isFriend) {
                    isVisibleTo = 1
                }
            }
        } catch (e: NullPointerException) {
            System.err.println("Null pointer exception")
            isVisibleTo = 0
        }

        try {
            if (userProfile!!.uid == session.userUid || userProfile!!.uid == "" + session.userId) {
                isVisibleTo = 1
            }
        } catch (e: NullPointerException) {
            System.err.println("Null pointer exception")
        }


        try {
            // Without an id, nothing in this block runs, including the message button.
            if (userProfile?.id != null) {
                when (v.id) {
                    R.id.fav_topics, R.id.ic_fav_topics -> {

                        val intent1 = Intent(this@UserProfileActivity, FavoriteTopicsActivity::class.java)
                        intent1.putExtra("userId", "" + userProfile?.id)
                        startActivity(intent1)
                    }

                    R.id.my_debates, R.id.ic_my_debates -> {

                        val intent1 = Intent(this@UserProfileActivity, MyBattlesActivity::class.java)
                        intent1.putExtra("userId", "" + userProfile?.id)
                        intent1.putExtra("userFullName",txtFullName?.text)
                        startActivity(intent1)
                    }

                    R.id.top_supporters, R.id.ic_top_supporters -> {

                        val intent1 = Intent(this@UserProfileActivity, SupporterActivity::class.java)
                        intent1.putExtra("userId", "" + userProfile?.id)
                        startActivity(intent1)
                    }

                    // The battle counter opens the same screen, with the same extras, as My
                    // Debates.
                    R.id.layout_battles -> {

                        val intent1 = Intent(this@UserProfileActivity, MyBattlesActivity::class.java)
                        intent1.putExtra("userId", "" + userProfile?.id)
                        intent1.putExtra("userFullName",txtFullName?.text)
                        startActivity(intent1)
                    }


                    R.id.layout_followers -> {

                        if (isVisibleTo != 0) {
                            val intent1 = Intent(this@UserProfileActivity, FollowersActivity::class.java)
                            intent1.putExtra("user_id", "" + userProfile?.id)
                            startActivity(intent1)
                        }
                    }

                    R.id.layout_following -> {

                        if (isVisibleTo != 0) {
                            val intent1 = Intent(this@UserProfileActivity, FollowingActivity::class.java)
                            intent1.putExtra("user_id", "" + userProfile?.id)
                            startActivity(intent1)
                        }
                    }

                    // Shows an information dialog only; it starts nothing.
                    R.id.win_lose -> {
                        MaterialDialog.Builder(this)
                                .title(applicationContext.resources.getString(R.string.lbl_title_red_card))
                                .icon(resources.getDrawable(R.drawable.ic_profile_card))
                                .content("" + AppController.context?.resources?.getString(R.string.lbl_red_card_desc))
                                .negativeText(applicationContext.resources.getString(R.string.lbl_ok))
                                .onPositive(EmptyButtonCallback)
                                .show()



                    }

                    R.id.btn_message -> {

                        // The chat peer's name is the first and last name joined by a space, and
                        // the profile's numeric id is passed as text.
                        Helper.gotoChatRoomActivity(v, ChatUser(userProfile!!.uid,
                                userProfile!!.firstName + " " + userProfile!!.lastName,
                                "${userProfile!!.id}", "",
                            userProfile!!.avatarUrl,Date(),""))
                    }
                }
            }
        } catch (e: NullPointerException) {
            System.err.println("Null pointer exception")
        }

        // The result returns to onActivityResult under REQUEST_EDIT_PROFILE.
        if (v.id == R.id.btn_edit) {
            startActivityForResult(Intent(this@UserProfileActivity, EditUserProfileActivity::class.java), REQUEST_EDIT_PROFILE)
        }

        if (v.id == R.id.btn_follow) {

            // An existing follow asks for confirmation first; the unfollow itself is left to
            // UnfollowClickListener.
            if (isFriend) {
                MaterialDialog.Builder(this)
                        .content("" + applicationContext.resources.getString(R.string.msg_unfollow) + " " + userFirstName + "?")
                        .positiveText(applicationContext.resources.getString(R.string.lbl_yes))
                        .negativeText(applicationContext.resources.getString(R.string.lbl_cancel))
                        .onPositive(UnfollowClickListener(this))
                        .show()
            } else {
                // Example: isFollowing "1", "null" or "" gives status 1; any other value, such as
                // "2", gives 2.
                friendStatus = if (userProfile!!.isFollowing != "1" && userProfile?.isFollowing != "null" && userProfile?.isFollowing != ""  ) {
                    2
                } else {
                    1
                }

                // A pending request (isFollowing "2", set by a "requested" result) is resent with
                // status 2 without the friend-limit check. updateUIOnFollow handles the reply, and
                // no push is sent on this path.
                if(userProfile!!.isFollowing == "2"){

                    VolleyHelper.followRequest(this,"${session.userId}","${userProfile?.id}","${friendStatus}",object : VolleyCallback{
                        override fun onSuccess(result: String) {
                            try {

                                val  jsonObject = JSONObject(result)
                                val error = jsonObject.getBoolean("error")
                                if (!error) {
                                    val user = jsonObject.getJSONObject("user")
                                    updateUIOnFollow(user.getString("case"))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    )
                }else{
                    // Compares the shown profile's followersCount with AppConfig.FRIEND_LIMIT; at
                    // or above the limit only an alert appears and no request is sent.
                    if (Integer.valueOf(userProfile!!.followersCount) >= AppConfig.FRIEND_LIMIT) {
                        AlertDialog.Builder(this).setTitle(R.string.lbl_friend_limit)
                            .setMessage(R.string.msg_friend_limit)
                            .setPositiveButton(R.string.lbl_ok, EmptyDialogClickListener)
                            .show()
                }else{
                        VolleyHelper.followRequest(this,"${session.userId}","${userProfile?.id}","${friendStatus}",object : VolleyCallback{
                            override fun onSuccess(result: String) {
                                try {

                                    val  jsonObject = JSONObject(result)
                                    val error = jsonObject.getBoolean("error")
                                    if (!error) {
                                        val user = jsonObject.getJSONObject("user")

                                        updateUIOnFollow(user.getString("case"))
                                        val name = getString(R.string.app_name)
                                        val type = "requested"
                                        val isPush = user.getInt("is_push")
                                        // A "requested" reply notifies the id returned in
                                        // follower_id with type "requested", using the viewer's
                                        // avatar URL built as in onRestart.
                                        if (user.getString("case") == "requested") {
                                            val follower = user.getString("follower_id")
                                            var followerName = "${session.userId}"
                                            val message = "" + session.fullName + " " + applicationContext.resources.getString(R.string.lbl_request_to_follow)
                                            // The payload is two quoted key/value pairs, activity
                                            // and itemId, with itemId set to the viewer's numeric
                                            // id.
                                            val data = "\"activity\": \"$type\"," + "\"itemId\": \"$followerName\""

                                            NotificationHelper.sendPushNotification(follower,
                                                name, message, type, "$type", AppConfig.URL_PATH_USER
                                                    + session.userId + "_" +session.userUid + "/"
                                                    + session.userId + "_" + session.userImg, data,isPush)
                                        }

                                        // A "followed" reply sends activity "follow" and a tag
                                        // made of "followed" followed by the viewer's full name.
                                        if (user.getString("case") == "followed") {
                                            val follower = user.getString("follower_id")
                                            var followerName = "${session.userId}"
                                            val message = "" + session.fullName + " " + applicationContext.resources.getString(R.string.lbl_followed)
                                            val data = "\"activity\": \"" + "follow" + "\"," +
                                                    "\"itemId\": \"" + followerName + "\""
                                            val type = "followed" + session.fullName
                                            NotificationHelper.sendPushNotification(follower,
                                                name, message, "followed", type,
                                                AppConfig.URL_PATH_USER +
                                                        session.userId + "_" + session.userUid + "/"
                                                        + session.userId + "_" + session.userImg,data,isPush)
                                        }
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }


                        }
                        )
                        // Suggestions are shown as soon as the request is queued, before its reply
                        // arrives.
                        findViewById<ConstraintLayout>(R.id.suggested_people_layout).visibility = View.VISIBLE
                    }

            }

            }
        }

        if (v.id == R.id.btn_unblock) {


            // The "block_user" event is logged when Unblock is tapped, before the user confirms;
            // the unblock itself is left to UnblockCallback.
            val bundle1 = Bundle()
            bundle1.putString("user_unblocked",userFirstName)
            Helper.setFirebaseLogEvent("block_user",bundle1)
            MaterialDialog.Builder(this)
                    .title(applicationContext.resources.getString(R.string.lbl_unblock))
                    .content(applicationContext.resources.getString(R.string.msg_unblock) + " " + userFirstName)
                    .positiveText(applicationContext.resources.getString(R.string.lbl_unblock))
                    .negativeText(applicationContext.resources.getString(R.string.lbl_cancel))
                    .onPositive(UnblockCallback(this))
                    .show()
        }

        if (v.id == R.id.user_profile_photo) {

            val bundle = Bundle()
            bundle.putString("image_name","${txtFullName?.text}"+imgUrl)
            Helper.setFirebaseLogEvent("user_profile_photo",bundle)
            val imageView: SimpleDraweeView = ivUserProfile
            val fullProfileIntent = Intent(this, FullProfileImageActivity::class.java)
            // For the shared-element animation to pair, the image view in FullProfileImageActivity
            // needs the same transition name, "displayProfileImage".
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                imageView, "displayProfileImage")
            fullProfileIntent.putExtra("oldImageName", session.oldUserImg)
            fullProfileIntent.putExtra("imagePath", imgUrl)
            fullProfileIntent.putExtra("visitedUserId", uid)
            fullProfileIntent.putExtra("visitedUserFullName",txtFullName?.text)

            // The reply arrives in onActivityResult under REQUEST_FULL_IMAGE.
            ActivityCompat.startActivityForResult(this@UserProfileActivity, fullProfileIntent, REQUEST_FULL_IMAGE, options.toBundle())
        }

        // Approve sends REQUEST_APPROVE for this profile's id. Only an "approved" case hides the
        // bar and notifies follower_id; any other case shows the error toast, while an error flag
        // of true shows nothing.
        if (v.id == R.id.btn_approve) {

            var request = AppConfig.REQUEST_APPROVE
            VolleyHelper.approveDeclineFollowers(this,"${session.userId}","${userProfile?.id}",
                request,object : VolleyCallback{
                    override fun onSuccess(result: String) {
                        try {

                            val  reader = JSONObject(result)
                            val error = reader.getBoolean("error")
                            if (!error) {
                                val user = reader.getJSONObject("user")
                                when (user.getString("case")) {
                                    "approved" -> {

                                        if (linearApprove != null) {
                                            linearApprove.visibility = View.GONE
                                        }

                                        val name = resources.getString(R.string.app_name)
                                        val follower = user.getString("follower_id")
                                        val message = "" + session.fullName + " " + applicationContext.resources.getString(R.string.lbl_approve_to_follow)
                                        val data = "\"activity\": \"" + "follow" + "\"," + "\"itemId\": \"" + session.userId + "\""

                                        val isPush = user.getInt("is_push")
                                        NotificationHelper.sendPushNotification(follower,
                                            name, message, "approved", "approved",
                                            AppConfig.URL_PATH_USER +
                                                    session.userId + "_" + session.userUid + "/" + session.userId + "_" + session.userImg, data,isPush)
                                    }
                                    else -> {
                                        Helper.showToast(applicationContext,applicationContext.resources.getString(R.string.msg_error_occurred),Toast.LENGTH_LONG)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()

                        }
                    }


                }
            )
        }

        // Decline hides the bar on success and shows a toast otherwise; unlike approve, it sends
        // no notification and ignores the case field.
        if (v.id == R.id.btn_decline) {

            val request = AppConfig.REQUEST_DECLINE
            VolleyHelper.approveDeclineFollowers(this,"${session.userId}","${userProfile?.id}",
            request,object : VolleyCallback{
                override fun onSuccess(result: String) {
                    try {

                        val  reader = JSONObject(result)
                        val error = reader.getBoolean("error")
                        if (!error) {
                            if (linearApprove != null) {
                                linearApprove.visibility = View.GONE
                            }
                        }else {
                            Helper.showToast(applicationContext,applicationContext.resources.getString(R.string.msg_error_occurred),Toast.LENGTH_LONG)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }
                }

            }
            )
        }
    }

    /**
     * Reports this profile by passing the viewer id, uid, which as text, the target type "user",
     * reasonComment and the given reason to SetReporting. uid must be non-null here. It is
     * internal and not called within this class.
     */
    internal fun executeReporting(which: Int, reason: CharSequence) {
        reasonText = reason.toString()

        // uid is set from the deep link or from the "uid" extra.
        val params = AsyncTaskParams("${session.userId}", uid!!,
                "$which", "user", reasonComment, reasonText)
        SetReporting().execute(params)
    }

    /**
     * Hides the action buttons and every content section and shows the block message. It sets
     * isBlocked, and sets isNotify to 0, so the settings dialog switches to the blocked list.
     * isFriend is left as is, and updateUIOnUnBlock later uses it to adjust the follower count.
     */
    internal fun updateUIOnBlock() {

        if (btnFollow != null) btnFollow.visibility = View.INVISIBLE

        if (btnUnblock != null) btnUnblock.visibility = View.VISIBLE

        if (followersLayout != null) followersLayout.visibility = View.INVISIBLE

        if (followingLayout != null) followingLayout.visibility = View.INVISIBLE

        if (battlesLayout != null) battlesLayout.visibility = View.INVISIBLE

        if (btnMessage != null) btnMessage.visibility = View.INVISIBLE

        if (topSupportersLayout != null) topSupportersLayout.visibility = View.INVISIBLE

        if (txtBio != null) {
            txtBio.visibility = View.INVISIBLE

        }

        if (myDebates != null) {
            myDebates.visibility = View.INVISIBLE
        }

        if (favTopicsLayout != null) favTopicsLayout.visibility = View.INVISIBLE

        if (winLoseLayout != null) winLoseLayout.visibility = View.INVISIBLE

        if (resultLayout != null) resultLayout.visibility = View.INVISIBLE

        if (badgesLayout != null) badgesLayout.visibility = View.INVISIBLE

        if (userData != null) userData.visibility = View.INVISIBLE

        isBlocked = true
        isNotify = 0
        if (blockMessageLayout != null) blockMessageLayout.visibility = View.VISIBLE
    }

    /**
     * Reverses updateUIOnBlock and resets Follow to its primary style and label.
     */
    private fun updateUIOnUnBlock() {

        if (btnUnblock != null) btnUnblock.visibility = View.INVISIBLE

        if (btnFollow != null) {
            btnFollow.setBackgroundResource(R.drawable.button_primary)
            btnFollow.text = applicationContext.resources.getString(R.string.lbl_follow)
            btnFollow.visibility = View.VISIBLE
        }

        if (followersLayout != null) followersLayout.visibility = View.VISIBLE

        if (followingLayout != null) followingLayout.visibility = View.VISIBLE

        if (battlesLayout != null) battlesLayout.visibility = View.VISIBLE


        if (topSupportersLayout != null) topSupportersLayout.visibility = View.VISIBLE

        if (txtBio != null) {txtBio.visibility = View.VISIBLE }

        if (myDebates != null) {
            myDebates.visibility = View.VISIBLE
        }

        if (favTopicsLayout != null) favTopicsLayout.visibility = View.VISIBLE

        if (winLoseLayout != null) winLoseLayout.visibility = View.VISIBLE

        if (resultLayout != null) resultLayout.visibility = View.VISIBLE

        if (badgesLayout != null) badgesLayout.visibility = View.VISIBLE

        if (userData != null) userData.visibility = View.VISIBLE

        if (blockMessageLayout != null) blockMessageLayout.visibility = View.GONE

        // The message button depends on the shared settingsMap: only an exact "0" for protect_chat
        // shows it, while a missing key reads as null and hides it.
        if (settingsMap["protect_chat"].equals("0", ignoreCase = false)) {
            btnMessage.visibility = View.VISIBLE
        } else {
            btnMessage.visibility = View.GONE
        }

        // A follow still flagged from before the block is dropped, and the count goes down by one
        // but never below zero: "5" becomes "4" and "0" stays "0".
        if (isFriend) {
            var count = "${txtFollowersCount.text}".toInt()
            if (count > 0) {
                txtFollowersCount.text = "" + --count
            }

            isFriend = false
        }

        isBlocked = false
    }

    /**
     * Applies a server case string to the Follow button, the follower count and the flags. The
     * first two lines give every flag a red Unfollow button, and each matching case then overrides
     * that look; a flag matching no case keeps it. The cases are distinct strings, so at most one
     * branch runs.
     */
    internal fun updateUIOnFollow(flag: String) {

        btnFollow.setBackgroundResource(R.drawable.button_red)
        btnFollow.text = applicationContext.resources.getString(R.string.lbl_unfollow)

        if (flag == "followed") {
            btnFollow.setBackgroundResource(R.drawable.button_bordered)
            btnFollow.setTextColor(Color.parseColor("#c2c2c2"))
            btnFollow.text = applicationContext.resources.getString(R.string.lbl_unfollow)

            isFriend = true
            // The count is parsed from the displayed text, which profileView starts at "0"; for
            // example, "3" becomes "4".
            var count = "${txtFollowersCount.text}".toInt()
            count++
            txtFollowersCount.text = "" + count

        }

        if (flag == "unfollowed") {
            // Resetting isNotify to 0 and, below, isFriend to false returns the settings dialog to
            // its non-friend list.
            isNotify = 0
            btnFollow.setBackgroundResource(R.drawable.button_primary)
            btnFollow.setTextColor(Color.parseColor("#ffffff"))
            btnFollow.text = applicationContext.resources.getString(R.string.lbl_follow)

            isFriend = false
            isRequest = false

            var count = "${txtFollowersCount.text}".toInt()
            if (count > 0) {
                txtFollowersCount.text = "" + --count
            }
        }

        if (flag == "blocked") {
            updateUIOnBlock()

        }

        if (flag == "unblocked") {
            updateUIOnUnBlock()

        }

        if (flag == "requested") {

            btnFollow.setBackgroundResource(R.drawable.button_red)
            btnFollow.setText(applicationContext.resources.getString(R.string.lbl_requested))

            isRequest = true
            isFriend = false
            // Marks the request as pending, so the next Follow tap takes the resend branch in
            // onClick.
            userProfile?.isFollowing = "2"
        }

        if (flag == "unrequested") {

            isNotify = 0
            btnFollow.setBackgroundResource(R.drawable.button_primary)
            btnFollow.setText(applicationContext.resources.getString(R.string.lbl_follow))

            isFriend = false
            isRequest = false
            // An empty isFollowing makes the next Follow tap compute status 1 and go through the
            // friend-limit check first.
            userProfile?.isFollowing = ""
        }


    }

    /**
     * POSTs page to URL_NOTIFICATIONS through SuggestedPeopleStringRequest. With isRefresh, the
     * adapter is cleared before parsing. Each entry of suggestedpeople is appended as a User, and
     * the adapter is notified even when error is true.
     */
    private fun loadSuggestedPeople(isRefresh: Boolean, page: Int) {

        val stringRequest = object : SuggestedPeopleStringRequest(this,page,isRefresh,
                Request.Method.POST, AppConfig.URL_NOTIFICATIONS, Response.Listener<String> { response ->

            if (isRefresh) {
                if (adapterPeople != null) {
                    adapterPeople!!.clear()

                }
            }
            try {
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")
                // check for error
                if (!error) {
                    val reviewsArray = jObj.getJSONArray("suggestedpeople")
                    val arraySize = reviewsArray.length()
                    for (i in 0 until arraySize) {
                        val details = reviewsArray.getJSONObject(i)
                        // The avatar path follows the same id_uid/id_file pattern as the viewer's
                        // own photo: id 12, uid "xy" and avatar_link "a.png" give URL_PATH_USER +
                        // "12_xy/12_a.png".
                        val userImgLink = AppConfig.URL_PATH_USER + details.getInt("id") + "_" + details.getString("uid") + "/" + details.getInt("id") + "_" + details.getString("avatar_link")
                        suggestedPeopleList.add(User(details.getInt("id"),"",details.getString("first_name"),details.getString("last_name"), details.getString("username"), details.getString("bio"),
                                userImgLink,"null", "",details.getInt("followers_count"),details.getInt("following_count")))
                    }
                }
                if (adapterPeople != null) {
                    adapterPeople!!.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                e.printStackTrace()

            }
        }, SuggestedPeopleErrorListener) {

        }
        stringRequest.setShouldCache(false)
        stringRequest.retryPolicy = DefaultRetryPolicy(0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        AppController.getInstance()?.addToRequestQueue(stringRequest, "req_suggested_people")
    }



    /**
     * The REQUEST_ codes tell the two activity results apart in onActivityResult.
     */
    companion object {
        const val REQUEST_FULL_IMAGE = 1
        const val REQUEST_EDIT_PROFILE= 2
        const val TAG = "UserProfileActivity"
        /**
         * It lives in the companion, so every instance shares one map; this class only reads
         * protect_chat from it.
         */
        val settingsMap: MutableMap<String, String> = HashMap()
    }
}
