/*
 * Shows one battle and its comments in a list, and lets the signed-in user post a comment or a
 * reply with @-mentions. onCreate wires the views, takes the battle id from the app link's "bid"
 * query parameter or from the "battle_id" extra, loads the first page with readSingleBattle, and
 * asks for later pages from an endless scroll listener. While typing, the mention under the cursor
 * is looked up with loadUsersFromBackEnd. The send button runs insertComment, which posts the text
 * and, on success, puts the new item into battleList, refreshes the adapter and sends push
 * notifications. commentParentId and commentPosition decide whether a send is a top-level comment
 * or a reply, and userMentionMap carries the mentions from typing to sending.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SingleBattlesAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.SessionManager

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern

import kotlin.math.ceil

import org.json.JSONException
import org.json.JSONObject

class NewSingleBattleActivity : BaseActivity() {
    lateinit var session: SessionManager
    /**
     * Holds items of mixed types for the adapter. insertComment puts new top-level comments at
     * index 1, so whatever sits at index 0 stays first, and for replies it casts the item at
     * commentPosition to Reply.
     */
    var battleList: ArrayList<Any> = ArrayList()
    private lateinit var replyToSendImage: ImageView
    var replyToInput: EditText? = null
    lateinit var replyToLayout: LinearLayout
    private var linearCommentInput: LinearLayout? = null
    var mShimmerViewContainer: ShimmerFrameLayout? = null
    var linearLayoutShimmer: LinearLayout? = null
    var pBar: ProgressBar? = null
    /**
     * Read by Helper.mentionedUserFiltered together with the message text to get the mentioned
     * user ids. It is cleared when the input becomes empty and after the mention notification is
     * sent.
     */
    lateinit var userMentionMap: HashMap<String, String>
    private var commentList: MutableList<Reply> = ArrayList()
    var userMentionCommaList: String? = null
    var adapter: SingleBattlesAdapter? = null
    var relativeLayout: RelativeLayout? = null
    var battle : Battle?= null
    var language: String? = null
    var languageD: String? = null
    lateinit var backgroundOverlay: FrameLayout
    var b: Bundle?= null
    var appLinkData: Uri?= null
    /**
     * Index in battleList of the comment being replied to; only read when commentParentId is not
     * 0.
     */
    var commentPosition = 0
    var mentionListView : ListView?= null
    /**
     * 0 means a send is a top-level comment; any other value makes it a reply under the comment at
     * commentPosition and is used in the reply notification ids.
     */
    var commentParentId = 0
    var battleId: Int? = null
    var userId: Int? = null
    lateinit var replyToDismiss: TextView
    var replyToUsername: TextView? = null
    var replyToUserId: String? = null
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    /**
     * Closes this screen and opens MainActivity; returning true marks the up navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        Helper.hideKeyboard(this)
        startActivity(Intent(this, MainActivity::class.java))
        return true
    }

    private fun setupActionBar(){
        // The title comes from the application context's resources, so it stays null if that
        // context is null.
        supportActionBar?.title =  AppController.getContext()?.resources?.getString(R.string.lbl_battle)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_activity_single_battle)
        session = SessionManager(applicationContext)
        setupActionBar()
        Helper.forceHideKeyboard(window)

        // Reads the saved language with "dv" as the fallback; the device language is kept beside
        // it in languageD.
        language =  Helper.loadSharedPreference("keyLan", "keysharedLan", "dv")
        languageD = Helper.getDeviceLanguage()

        userMentionMap = HashMap()
        replyToSendImage = findViewById(R.id.reply_send)
        replyToInput = findViewById(R.id.reply_input)
        replyToLayout = findViewById(R.id.reply_layout)
        linearCommentInput = findViewById(R.id.linear_layout_comment_input)
        // Brings both input bars forward so they draw above the list and the overlay in the shared
        // layout.
        linearCommentInput!!.bringToFront()
        replyToLayout.bringToFront()
        backgroundOverlay = findViewById(R.id.single_battle_background)
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container)
        pBar = findViewById(R.id.progressBar)
        relativeLayout = findViewById(R.id.single_battle_relativeLayout)
        mentionListView = findViewById(R.id.mentionedUserList)


        // A user who is not logged in is sent to the social login screen and this activity is
        // finished.
        if (!session.isLoggedIn) {
            val newUserIntent = Intent(this@NewSingleBattleActivity, SocialLoginActivity::class.java)
            startActivity(newUserIntent)
            finish()
        }
        battleList = ArrayList()
        val replyProfileImageIcon = findViewById<SimpleDraweeView>(R.id.reply_user_profile)
        // The avatar is only loaded when an image name is stored. The URL is the user path plus
        // "id_uid/id_image"; for example, id 7, uid "ab" and image "p.jpg" give URL_PATH_USER +
        // "7_ab/7_p.jpg".
        if (session.userImg != "") {
            val roundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.roundAsCircle = true
            val hierarchy = replyProfileImageIcon.hierarchy
            hierarchy.setRoundingParams(roundingParams)
            replyProfileImageIcon.setImageURI(
                AppConfig.URL_PATH_USER + session.userId.toString() + "_" + session.userUid + "/" + session.userId.toString() + "_" + session.userImg)
        }
        adapter = SingleBattlesAdapter(this@NewSingleBattleActivity, session, battleList, backgroundOverlay, ReplyCommentListener(this) )
        val mLayoutManager = LinearLayoutManager(this@NewSingleBattleActivity)
        val recyclerViewGetSingleBattle = findViewById<RecyclerView>(R.id.single_battle_view)
        recyclerViewGetSingleBattle.layoutManager = mLayoutManager
        recyclerViewGetSingleBattle.addItemDecoration(DividerItemDecoration(this@NewSingleBattleActivity, DividerItemDecoration.HORIZONTAL))
        recyclerViewGetSingleBattle.itemAnimator = DefaultItemAnimator()
        recyclerViewGetSingleBattle.adapter = adapter

        var finalBid: String?
        appLinkData = intent.data
        // A link's data Uri takes precedence and its "bid" parameter may be null. Without a Uri
        // the "battle_id" extra is used, or an empty string when there are no extras or no such
        // key.
        finalBid = if(appLinkData != null) {
            appLinkData!!.getQueryParameter("bid")
        }else {
            b = intent.extras
            if (b != null && b?.getString("battle_id") != null) {
                b?.getString("battle_id")
            } else {
                ""
            }
        }


        scrollListener = object :  EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val page1 = page + 1
                // Page 1 was already loaded by the first call below, so only later pages are
                // requested here. Those are requested only when a battle id came with the extras
                // or the link.
                if (page1 > 1) {
                    if (!finalBid.isNullOrEmpty()) {
                        readSingleBattle(finalBid, true, page1)
                    }
                }
            }
        }
        recyclerViewGetSingleBattle.addOnScrollListener(scrollListener)
        // The first load passes page 0 and isLoadMore false, so the shimmer is shown instead of
        // the progress bar.
        readSingleBattle(finalBid, false, 0)


        // Empty input does nothing. The button stays unclickable until the success handler in
        // insertComment makes it clickable again, which blocks a double send.
        replyToSendImage.setOnClickListener {
            if ( replyToInput?.text.toString() != "") {
                replyToSendImage.setClickable(false)
                insertComment()
                Helper.hideKeyboard(this)
            }
        }

        replyToInput?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Any text turns the send icon green and starts the mention search.
                if(replyToInput!!.length() > 0) {
                    replyToSendImage.setImageResource(R.drawable.send_green)

                    val inputCommentRes = s.toString()
                    // A mention is "@" followed by letters, digits, "-" or ".". For "hi @ali.b"
                    // with the cursor at 9, the match spans 3 to 9, the cursor is inside it, and
                    // "ali.b" is looked up with start 3.
                    val matcher = Pattern.compile("[@][a-zA-Z0-9-.]+").matcher(inputCommentRes)
                    val selectionPosition: Int? = replyToInput?.selectionStart

                    // Only the mention under the cursor is looked up
                    while (matcher.find()) {
                        if (selectionPosition != null &&
                            selectionPosition >= matcher.start() && selectionPosition <= matcher.end()){
                            val query = inputCommentRes.substring(matcher.start() + 1, matcher.end())
                            loadUsersFromBackEnd(query, matcher.start())
                            return
                        }
                    }


                }
                else {
                    // Empty input resets the icon, forgets all chosen mentions and hides the
                    // suggestion list.
                    replyToSendImage.setImageResource(R.drawable.send_black)
                    userMentionMap.clear()
                    if (mentionListView != null) {
                        mentionListView?.visibility = View.GONE

                    }
                }
            }
        })
    }

    /**
     * Sends the typed text together with the ids of the mentioned users that are still in the
     * text. The success handler updates the list locally instead of reloading it, then sends
     * notifications to the battle owner, to the comment receivers and to the mentioned users.
     */
    private fun insertComment() {
        val messageDiscussion = replyToInput?.text.toString()
        val userIdRes = Helper.mentionedUserFiltered(messageDiscussion, userMentionMap)
        // Joins the ids with commas, so [4, 9] becomes "4,9" and no mentions become "", which
        // skips the mention notification further down.
        userMentionCommaList = userIdRes.joinToString(",")

        val sendComment = InsertCommentRequest(
            this@NewSingleBattleActivity, messageDiscussion, userIdRes, 1, AppConfig.URL_BATTLES,
            Response.Listener { response ->
            try {
                Log.i("tagconvertstr", "[$response]")
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")
                if (!error) {
                    // The local clock gives the date shown on the new item until the list is
                    // reloaded.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val currentDate = simpleDateFormat.format(Date())
                    // With an app link the id comes from the server response; otherwise it is the
                    // "battle_id" extra as a string, and toInt below needs it to be numeric.
                    val battleId : String = if (appLinkData != null){
                        jObj.getString("battleId")
                    }else{
                        b?.getString("battle_id").toString()
                    }

                    // Top-level comment: inserted at index 1 with an empty reply list and a zero
                    // count.
                    if (commentParentId == 0) {
                        //Comment
                        val profileImage =  if(session.userImg != ""){
                           AppConfig.URL_PATH_USER + session.userId.toString() + "_" + session.userUid + "/" + session.userId.toString() + "_" + session.userImg
                        }
                        else{
                            ""
                        }
                        battleList.add(1, Reply(jObj.getInt("replyId"), battleId.toInt(), User(session.userId!!, session.userUid!!,
                            session.fullName, "", "","", profileImage, "", ""),
                            messageDiscussion, currentDate,
                            ArrayList(), 0
                        ))
                    } else {
                        //Reply
                        val replyTab: Reply = battleList[commentPosition] as Reply
                        val profileImage =  if(session.userImg != ""){
                            AppConfig.URL_PATH_USER + session.userId.toString() + "_" + session.userUid + "/" + session.userId.toString() + "_" + session.userImg
                        }
                        else{
                            ""
                        }
                        val replyList: MutableList<Reply> = replyTab.replyList
                        replyList.add(0, Reply(jObj.getInt("replyId"), battleId.toInt(), User(session.userId!!, session.userUid!!,
                            session.fullName, "", "", "",profileImage, "", ""),
                            replyToInput?.text.toString(), currentDate,
                            ArrayList(), 0
                        ))
                    }
                    // The battle's reply count goes up for comments and replies alike.
                    battle?.let { it.repliesCount++ }
                    // A full refresh, because the insert position differs between the two cases.
                    adapter?.notifyDataSetChanged()
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.reply_added), Toast.LENGTH_LONG)

                    val app = applicationContext.resources.getString(R.string.app_name)
                    // Both fields are checked against "" below: the owner id gates the owner
                    // notification, and the receiver ids, which may be comma separated, gate the
                    // receiver notification.
                    val userIdReceiverComment = jObj.getString("user_receiver_unique_id")
                    val ownerBattle = jObj.getString("battle_owner_id")
                    var title = ""
                    var deviceUid = ""
                    var body = ""
                    var type = ""
                    var summary = ""

                    // This URL is built even when no image name is stored, so the notification
                    // always gets a path.
                    val profileImage = AppConfig.URL_PATH_USER + session.userId.toString() + "_" + session.userUid + "/" + session.userId.toString() + "_" + session.userImg

                    // title is sent to the battle owner and body to the receivers. summary is a
                    // JSON fragment without braces; both checks assign the same text, so either
                    // one leaves it set. deviceUid groups notifications per battle for comments
                    // and per parent comment for replies.
                    if (commentParentId == 0){

                        deviceUid = "comment$battleId"
                        if (ownerBattle != "") {
                            title = session.fullName + " " + applicationContext.resources.getString(R.string.lbl_comment_your_battle) + " " + battle?.let { Battle.getName(it) }
                            summary = "\"activity\": \"comment\",\"itemId\": \"$battleId\""
                        }
                        if (userIdReceiverComment != "") {
                            body = session.fullName + " " + applicationContext.resources.getString(R.string.lbl_comment_battle) + " " + battle?.let { Battle.getName(it) }
                            summary = "\"activity\": \"comment\",\"itemId\": \"$battleId\""
                        }
                        type = "comment"
                    }else{
                        deviceUid = "reply$commentParentId"
                        if (ownerBattle != "") {
                            title = session.fullName + " " + applicationContext.resources.getString(R.string.lbl_reply_comment_your_battle) + " " + battle?.let { Battle.getName(it) }
                            // In replies itemId holds the owner id and activityId holds the parent
                            // comment id.
                            summary = "\"activity\": \"reply\",\"itemId\": \"$ownerBattle\"," +
                                    "\"activityId\": \"$commentParentId\"," +
                                    "\"itemUid\": \"${battle?.battleId}\"," +
                                    "\"itemOwnerName\": \"${battle?.username}\"," +
                                    "\"itemUidTemp\": \"${battle?.userId}\"," +
                                    "\"itemName\": \"${battle?.let { Battle.getName(it) }}\""
                        }
                        if (userIdReceiverComment != "") {
                            body = session.fullName + " " + applicationContext.resources.getString(R.string.lbl_reply_battle) + " " + battle?.let { Battle.getName(it) }
                            summary = "\"activity\": \"reply\",\"itemId\": \"$ownerBattle\"," +
                                    "\"activityId\": \"$commentParentId\"," +
                                    "\"itemUid\": \"${battle?.battleId}\"," +
                                    "\"itemOwnerName\": \"${battle?.username}\"," +
                                    "\"itemUidTemp\": \"${battle?.userId}\"," +
                                    "\"itemName\": \"${battle?.let { Battle.getName(it) }}\""
                        }
                        type = "reply"
                    }
                    if (ownerBattle != "") {
                        NotificationHelper.sendPushNotification(ownerBattle, app, title, type, deviceUid, profileImage, summary, 1)
                    }
                    if (userIdReceiverComment != "") {
                        // Long receiver lists are split and sent with one push call per chunk of
                        // ids.
                        val maxDigits = AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP
                        val mylist: List<String> = userIdReceiverComment.split(",")
                        val range = mylist.size

                        // Receivers are notified in chunks
                        if(range > maxDigits){
                            var idx1 = 0
                            var idx2 = 0
                            // The loop runs ceil(range / 98.0) times; for 200 receivers that is
                            // three passes.
                            val numLoop = ceil((range)/98.0).toInt() - 1
                            var tot = 0
                            for (idx in 0..numLoop){
                                // Each pass covers ids from idx*maxDigits up to (idx+1)*maxDigits.
                                // Passes before the last add their chunk size to tot, and the last
                                // pass ends at range, because tot + (range - tot) equals range.
                                idx1 = (idx)*maxDigits
                                idx2 = (idx+1)*maxDigits
                                if (idx==numLoop){
                                    idx2 = tot + (range - tot)
                                }else{
                                    tot += mylist.subList(idx1,idx2).size
                                }
                                val str = TextUtils.join(",", mylist.subList(idx1,idx2))
                                NotificationHelper.sendPushNotification(str, app, body, type, deviceUid, profileImage, summary, 1)

                            }
                        }else {
                            // A list within the limit goes out in a single call.
                            NotificationHelper.sendPushNotification(userIdReceiverComment, app, body, type, deviceUid, profileImage, summary, 1)

                        }
                    }
                    // The mention notification reuses the variables. For user 7 and battle 12,
                    // deviceUid becomes "mention_tagging_7_12".
                    type = "mention_tagging"
                    deviceUid = "${type}_${session.userId}_${battle?.battleId}"
                    summary = "\"activity\": \"$type\"," +
                            "\"itemId\": \"${battle?.battleId}\"," +
                            "\"activityId\": \"$commentParentId\"," +
                            "\"itemUid\": \"${battle?.userId}\"," +
                            "\"itemOwnerName\": \"${battle?.username}\"," +
                            "\"itemUidTemp\": \"${battle?.userId}\"," +
                            "\"itemName\": \"${battle?.let { Battle.getName(it) }}\""
                    body = "${session.fullName} ${applicationContext.resources.getString(R.string.lbl_tagging)} ${battle?.name}"
                    // Only sent when at least one mention survived filtering. Afterwards the ids
                    // and the map are cleared so the next message starts without mentions.
                    if (userMentionCommaList != "") {
                        NotificationHelper.sendPushNotification(userMentionCommaList!!, app, body, type, deviceUid, profileImage, summary, 1)

                        userIdRes.clear()
                        userMentionMap.clear()

                    }
                    // Clearing the input also runs the empty-text branch of the watcher, which
                    // resets the icon, empties userMentionMap and hides the suggestion list.
                    replyToInput?.setText("")
                    commentList.clear()
                } else {
                    // A server error flag leaves the input text in place.
                    Helper.showToast(applicationContext, applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                }
                replyToSendImage.setClickable(true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }}, Response.ErrorListener { error ->
            Log.e(TAG, " Error: " + error.message)
            // Network failures are turned into a message by Helper and shown in a snackbar.
            val errorMessage = Helper.volleyHandlerErrors(error)
            Helper.showSnackBar(this@NewSingleBattleActivity, errorMessage, Snackbar.LENGTH_LONG, "action", "", View.OnClickListener { })
        })
        sendComment.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Caching is off, so every send reaches the server.
        sendComment.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(sendComment, "req_send_reply")
    }

    /**
     * A first load starts the shimmer placeholder and later pages show the progress bar.
     * isLoadMore is also passed to the request and its listener, which decide how the response is
     * used.
     */
    fun readSingleBattle(battleId: String?, isLoadMore: Boolean, page: Int){
        if(!isLoadMore) {
            mShimmerViewContainer?.startShimmer()
            linearLayoutShimmer?.visibility = View.VISIBLE
        }
        else{
            pBar?.visibility = View.VISIBLE
        }
        val request = ReadSingleBattleRequest(this@NewSingleBattleActivity, battleId, page, isLoadMore, 1, AppConfig.URL_BATTLES,
            ReadSingleBattleListener(this@NewSingleBattleActivity, isLoadMore),
            ReadSingleBattleErrorListener(this@NewSingleBattleActivity))
        // Caching is off, so each page is fetched fresh.
        request.setShouldCache(false)
        AppController.getInstance()?.addToRequestQueue(request, "req_load_single_battle")
        request.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Default back handling, followed by an explicit finish.
        super.onBackPressed()
        finish()
    }

    /**
     * selectionPosition here is the index of the "@" of the mention under the cursor; it goes to
     * both the request and the response listener.
     */
    private fun loadUsersFromBackEnd(query: String, selectionPosition: Int){
        val mentionRequest = LoadUsersRequest(this@NewSingleBattleActivity, query,
            selectionPosition, 1, AppConfig.URL_BATTLES,
            LoadUsersResponseListener(this@NewSingleBattleActivity, selectionPosition),
            Response.ErrorListener { error ->
                Log.e(TAG, "onErrorResponse profile Error: $error")
                val errorMessage = Helper.volleyHandlerErrors(error)
                Helper.showSnackBar(
                    this@NewSingleBattleActivity, errorMessage, Snackbar.LENGTH_LONG, "action",
                    applicationContext.resources.getString(R.string.lbl_retry), View.OnClickListener { }
                )
            })
        // Results depend on the typed query, so caching is off.
        mentionRequest.setShouldCache(false)
        mentionRequest.retryPolicy = DefaultRetryPolicy(
            0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance()?.addToRequestQueue(mentionRequest, "req_load_users_from_back_end")
    }

    // Java-style accessors beside the properties, for the helper classes that call them so.
    @JvmName("battleOf")
    fun getBattle(): Battle? = battle

    /**
     * JvmName gives a distinct JVM method name, so each getter can sit beside the property of the
     * same name without a clash.
     */
    @JvmName("userMentionCommaListOf")
    fun getUserMentionCommaList(): String? = userMentionCommaList

    /**
     * The property is lateinit, so calling this before onCreate has set it throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    @JvmName("userMentionMapOf")
    fun getUserMentionMap(): HashMap<String, String>? = userMentionMap

    @JvmName("mentionListViewOf")
    fun getMentionListView(): ListView? = mentionListView

    companion object {
        /**
         * Tag used by the error logs in insertComment and loadUsersFromBackEnd.
         */
        private const val TAG: String = "SingleBattleActivity"
    }
}
