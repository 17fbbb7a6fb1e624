/*
 * Shows one battle comment with its replies, lets the user post a reply with @-mentions, and sends
 * push notifications after a reply is saved. onCreate reads the owner and title extras, sets up
 * the list and the input, and calls loadComment with the commentId extra. loadComment posts to
 * AppConfig.URL_BATTLES and fills replyList with the parent comment at index 0 followed by its
 * replies, then refreshes SingleCommentAdapter. Typing an @word under the cursor calls
 * loadUsersFromBackEnd, which fills a mention list; picking a user writes the name into the input
 * and records it in userMentionMap. insertReply reads that map, posts the reply, inserts it into
 * replyList and notifies the battle owner, subscribers and mentioned users.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.shimmer.ShimmerFrameLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.MentionListAdapter
import com.alrafen.sociabatt.adapter.SingleCommentAdapter
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.EndlessRecyclerViewScrollListener
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.SessionManager

import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.ceil

import org.json.JSONException
import org.json.JSONObject

/**
 * Suppresses warnings for deprecated calls in this class, such as the no-argument Handler()
 * constructor and the onBackPressed override.
 */
@Suppress("DEPRECATION")
class NewRepliesActivity : BaseActivity() {

    companion object {
        /**
         * Log tag used by the Volley error listeners of loadComment and insertReply.
         */
        private const val TAG = "RepliesActivity"
    }

    /**
     * Adapter over replyList; it is given the session, owner id and owner name once in onCreate,
     * so later changes to those fields do not reach it.
     */
    private var replyListAdapter: SingleCommentAdapter? = null
    /**
     * Maps a mention's display name, as returned by MentionListAdapter.getItem, to the user id
     * string; filled by mention picks, pruned against the current text, and cleared when the input
     * is emptied or after mention pushes are sent.
     */
    var userMentionMap: HashMap<String, String>? = null
    /**
     * Paging listener on the replies RecyclerView; its onLoadMore requests later pages of replies.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var replyToInput: EditText? = null
    private var relativeLayout: RelativeLayout? = null
    private var mShimmerViewContainer: ShimmerFrameLayout? = null
    private var linearLayoutShimmer: LinearLayout? = null
    private var pBar: ProgressBar? = null
    /**
     * Comma-joined mentioned user ids for the reply being sent; set at the start of insertReply
     * and read by its getParams and its mention-push step.
     */
    var userMentionCommaList: String? = null
    private var replyToSendImage: ImageView? = null

    /**
     * Battle id taken from the loaded parent comment; it stays 0 until a loadComment response
     * succeeds, and is sent as "bid" on later loads and used in mention pushes.
     */
    private var battleId: Int = 0
    /**
     * Owner id from the "battleOwnerId" extra; getInt gives 0 when the extra is absent.
     */
    private var battleOwnerId: Int = 0
    private var battleTitle: String? = null
    /**
     * Filled from the "battleOwnerName" extra; embedded in push data and sent with new replies.
     */
    private var battleOwnerName : String = ""
    private var session: SessionManager? = null
    private var swipeContainer: SwipeRefreshLayout? = null

    private var actionBar: ActionBar? = null
    /**
     * The parent comment built from the last successful loadComment response; null until then, so
     * navigate-up and the reply params depend on a load having finished.
     */
    private var comment: Reply? = null
    /**
     * Holds the parent comment at index 0 and its replies after it; the adapter reads this list
     * directly, so edits become visible only after notifyDataSetChanged.
     */
    private var replyList = mutableListOf<Reply?>()
    /**
     * Dropdown of mention suggestions; shown by loadUsersFromBackEnd and hidden after a pick or
     * when the input becomes empty.
     */
    var mentionListView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replies)
        // The session must be created before the avatar, request params and notification code read
        // it; every later use unwraps it with !!.
        session = SessionManager(getApplicationContext())
        // Runs before the extras are read, so actionBar is set when the title is applied below.
        setupActionBar()

        Helper.forceHideKeyboard(getWindow())

        val comment_user_profile : SimpleDraweeView = findViewById(R.id.input_user_profile)

        relativeLayout = findViewById(R.id.relativeLayout_replies)

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        linearLayoutShimmer = findViewById(R.id.linear_shimmer_view_container1)
        pBar = findViewById(R.id.progressBar)

        // Loads the signed-in user's avatar next to the input only when the session has an image
        // name; the URL is built as URL_PATH_USER + id_uid/ + id_image and the image is rounded to
        // a circle.
        if (session!!.userImg != "") {
            comment_user_profile.setImageURI(AppConfig.URL_PATH_USER + session!!.userId.toString() + "_" + session!!.userUid + "/"  + session!!.userId.toString() + "_" + session!!.userImg)
            val roundingParams: RoundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.roundAsCircle = true
            val roundedHierarchy: GenericDraweeHierarchy = comment_user_profile.hierarchy
            roundedHierarchy.roundingParams = roundingParams
        }

        replyToSendImage = findViewById(R.id.reply_send)
        // Created before any text listener runs, since afterTextChanged and the mention click
        // handler unwrap it with !!.
        userMentionMap = HashMap()

        val extras  = intent.extras
        if (extras != null) {
            battleOwnerId = extras.getInt("battleOwnerId")
            battleTitle = extras.getString("battleTitle")
            // If the extra is missing, getString returns null and toString() on that null yields
            // the text "null", which is then stored as the owner name.
            battleOwnerName  = extras.getString("battleOwnerName").toString()

            // Sets the action bar title to the "reply to" label followed by the battle title.
            if(actionBar != null){
                actionBar!!.title = getApplicationContext().resources.getString(R.string.lbl_reply_to) + " " + battleTitle
            }
        }
        // Requires the "battleTitle" extra, since !! throws when it is null. Double quotes are
        // stripped because the title is later placed between quotes in the hand-built push data
        // strings.
        battleTitle = battleTitle!!.replace("\"", "")
        mentionListView = findViewById(R.id.mentionedUserList)

        // The adapter holds the same replyList instance, which is why loads and inserts change the
        // list and then call notifyDataSetChanged instead of swapping lists.
        replyListAdapter = SingleCommentAdapter(session!!, replyList, battleOwnerId, battleOwnerName)
        //Setup RecycleView
        val mLayoutManagerReplies = LinearLayoutManager(this)

        val repliesRecyclerView: RecyclerView = findViewById(R.id.comment_replies_view)
        repliesRecyclerView.layoutManager = mLayoutManagerReplies
        repliesRecyclerView.itemAnimator = DefaultItemAnimator()
        repliesRecyclerView.adapter = replyListAdapter

        //Get View for Pull to Refresh
        swipeContainer = findViewById(R.id.swipeContainer)
        //Setup refresh listener which triggers new data loading
        swipeContainer?.setOnRefreshListener {
            // Refresh clears replyList and reloads page 0, which adds the parent comment again at
            // index 0 before the replies.
            val bundle = intent.extras
            if (bundle != null) {
                val comment_id : Int = bundle.getInt("commentId")
                //Clear ArrayList Items to show New Values
                replyList.clear()
                loadComment(comment_id,false, 0)
            }
            // The spinner is dismissed right after the request is queued, not when the response
            // arrives; the shimmer handles the waiting state.
            if (swipeContainer!=null && swipeContainer!!.isRefreshing) {
                swipeContainer!!.isRefreshing = false
            }
        }

        // Colors cycled by the pull-to-refresh spinner.
        swipeContainer?.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light)

        // Built on the same LinearLayoutManager that the RecyclerView uses, so it can read the
        // scroll position.
        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManagerReplies) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Triggered only when new data needs to be appended to the list
                var pageUrl = page + 1
                // Requests only when the computed page is 2 or more, i.e. when the listener
                // reports page 1 or higher; page 0 comes from the initial load, refresh and
                // onRestart. A load-more request does not add the parent comment again.
                if(pageUrl > 1){
                    val bundle = intent.extras
                    if (bundle != null) {
                        val comment_id: Int = bundle.getInt("commentId")
                        loadComment(comment_id,true,pageUrl)
                    }
                }
            }
        }
        // Adds the scroll listener to RecyclerView
        repliesRecyclerView.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)

        // Initial load, only when extras exist; without a commentId extra the list stays empty.
        if (extras != null) {
            loadComment(extras.getInt("commentId"),false,0)
        }

        //Set RepliesView
        setRepliesView()
    }

    //setRepliesView
    private fun setRepliesView() {
        // Must be looked up before the listeners below are attached, since the click handler and
        // the text watcher both read it.
        replyToInput = findViewById(R.id.reply_input)

        if (replyToSendImage != null) {
            replyToSendImage!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // An empty input does nothing. A non-empty one disables the send icon until
                    // insertReply's success or error listener enables it again, so one tap sends
                    // one request.
                    if (replyToInput?.text.toString() != "") {
                        replyToSendImage!!.isClickable = false
                        insertReply()
                        Helper.hideKeyboard(this@NewRepliesActivity)
                    }
                }
            })
        }

        if (replyToInput != null) {
            replyToInput!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(pS: Editable) {
                    // Any text switches the send icon to its green drawable; empty text switches
                    // it back, clears recorded mentions and hides the suggestion list.
                    if (replyToInput!!.length() > 0) {
                        replyToSendImage!!.setImageResource(R.drawable.send_green)

                        val mTextInput = pS.toString()

                        // A mention is "@" followed by one or more letters, digits, hyphens or
                        // dots; e.g. "hi @jo.n" has one match starting at index 3.
                        val mentionSpanPattern: Matcher = Pattern.compile("[@][a-zA-Z0-9-.]+")
                                .matcher(mTextInput)

                        // Null only when the input view is missing, in which case no match is
                        // looked up.
                        val cursorPos = if (replyToInput != null) replyToInput!!.selectionStart else null

                        // Look up users for the first mention under the cursor
                        while (mentionSpanPattern.find()) {
                            // The cursor may sit anywhere from the "@" to just past the last
                            // character. For "hi @jo" with the cursor at 6, the match runs from 3
                            // to 6, so it is selected.
                            if (cursorPos != null && cursorPos >= mentionSpanPattern.start() && cursorPos <= mentionSpanPattern.end()) {

                                // Drops the leading "@", so "@jo" queries "jo"; the match start (3
                                // in the example) is passed on as the place where the picked name
                                // will be written.
                                val mentionedQuery = mTextInput.substring(mentionSpanPattern.start() + 1, mentionSpanPattern.end())

                                loadUsersFromBackEnd(mentionedQuery, mentionSpanPattern.start())
                                // Only the first match containing the cursor triggers a lookup, so
                                // each text change sends at most one user request.
                                break
                            }
                        }
                    } else {
                        replyToSendImage!!.setImageResource(R.drawable.send_black)
                        // An empty input has no mentions, so the map is reset to keep stale ids
                        // out of the next reply.
                        userMentionMap!!.clear()
                        if (mentionListView != null) {
                            mentionListView!!.visibility = View.GONE
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
        }
    }

    private fun setupActionBar() {
        // Get the ActionBar
        actionBar = supportActionBar

        // Shows the up arrow, which leads to onSupportNavigateUp.
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns to the battle screen only after a load has set comment; the battle id goes in
        // both the "repliesBattle" and "battle_id" extras. The activity finishes in both cases.
        if (comment != null) {
            val intent = Intent(this, NewSingleBattleActivity::class.java)
            intent.putExtra("repliesBattle", comment?.battleId.toString())
            intent.putExtra("battle_id", comment?.battleId.toString())
            startActivity(intent)
        }
        finish()
        return true
    }

    /**
     * Coming back to this screen reloads from page 0 after clearing the list, so replies added
     * elsewhere show up and the parent stays at index 0.
     */
    override fun onRestart() {
        super.onRestart()
        val bundle = intent.extras
        if (bundle != null) {
            val comment_id = bundle.getInt("commentId")
            replyList.clear()
            loadComment(comment_id,false, 0)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Opens the battle screen with battleId, which is 0 if no load has succeeded, then
        // finishes this activity.
        if (battleId.toString() != "") {
            val intent = Intent(this, NewSingleBattleActivity::class.java)
            intent.putExtra("repliesBattle", battleId.toString())
            intent.putExtra("battle_id", battleId.toString())
            startActivity(intent)
        }
        finish()
    }



    /**
     * Function to get single comment of the battle
     **/
    private fun loadComment(commentId: Int,isLoadMore : Boolean,page : Int) {

        // A first-page load shows the shimmer placeholder; a load-more shows only the small
        // progress bar so the list stays visible.
        if(!isLoadMore) {
            if(mShimmerViewContainer != null){
                mShimmerViewContainer!!.startShimmer()
            }
            linearLayoutShimmer?.visibility = View.VISIBLE
        }else{
            pBar?.visibility = View.VISIBLE

        }


        // A POST to URL_BATTLES with post_type "read_battle_replies"; the reply runs on the main
        // thread through Volley's listener.
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener { response ->
            var timeoutLimit = AppConfig.SHIMMER_LOAD_TIME
            // For first-page loads the shimmer is hidden only after AppConfig.SHIMMER_LOAD_TIME
            // milliseconds, while the list is filled at once below; load-more hides the progress
            // bar immediately.
            if(!isLoadMore) {
                Handler().postDelayed(
                    {
                        // success response
                        linearLayoutShimmer?.visibility = View.GONE

                        if (mShimmerViewContainer != null) {
                            mShimmerViewContainer!!.stopShimmer()
                        }
                        relativeLayout?.visibility = View.VISIBLE
                    },
                    timeoutLimit )
            }else {
                pBar?.visibility = View.GONE
                relativeLayout?.visibility = View.VISIBLE
            }
            try {

                // Logs the raw response wrapped in brackets, which shows empty or whitespace-only
                // bodies.
                Log.i("tagconvertstr", "[" + response + "]")
                // A non-JSON body or a missing key throws JSONException, which is caught below:
                // the list is left as it was and nothing is shown to the user.
                val jObj = JSONObject(response)

                // When "error" is true nothing is added and the adapter is not refreshed.
                val error = jObj.getBoolean("error")
                //Check for no error in response
                if (!error) {
                    val aComment = jObj.getJSONObject("single_comment")

                    var aUserImage = ""
                    // Builds the avatar URL only when avatar_link is non-empty; otherwise the
                    // comment's user gets an empty image string.
                    if (aComment.getString("avatar_link") != "") {
                        aUserImage = AppConfig.URL_PATH_USER+aComment.getInt("userId")+"_"+aComment.getString("userUniqueId")+"/"+aComment.getInt("userId")+"_"+aComment.getString("avatar_link")
                    }

                    // The parent comment carries the server's reply count as its last argument;
                    // the replies below are built with 0 there.
                    comment = Reply(
                            aComment.getInt("replyId"),
                            aComment.getInt("battleId"),
                            User(aComment.getInt("userId"),
                                    "",
                                    aComment.getString("first_name"),
                                    aComment.getString("last_name"),
                                    "",
                                    "",
                                    aUserImage,
                                    "",
                                    ""
                            ),
                            aComment.getString("comment"),
                            aComment.getString("creation_date"),
                            ArrayList(),
                            aComment.getInt("count")

                    )
                    // The parent comment is added before the first page of its replies, so it is
                    // item 0. insertReply depends on this.
                    if (!isLoadMore) replyList.add(comment as Reply)
                    // Updated on every successful load, load-more included, so the next request's
                    // "bid" and the navigation extras use the server's battle id.
                    battleId = comment!!.battleId

                    // Each element becomes a Reply appended after what the list already holds, so
                    // successive pages extend the list in the order the server returns them.
                    val mReplies = jObj.getJSONArray("replies")
                    val count: Int = mReplies.length()

                    if (count > 0) {
                        for (i in 0 until count) {
                            val reply = (mReplies.getJSONObject(i))
                            replyList.add(
                                    Reply(
                                            reply.getInt("replyId"),
                                            reply.getInt("battleId"),
                                            User(reply.getInt("userId"),
                                                    "",
                                                    reply.getString("first_name"),
                                                    reply.getString("last_name"),
                                                    "",
                                                    "",
                                                    AppConfig.URL_PATH_USER+reply.getInt("userId")+"_"+reply.getString("userUniqueId")+"/"+reply.getInt("userId")+"_"+reply.getString("avatar_link"),
                                                    "",
                                                    ""
                                            ),
                                            reply.getString("comment"),
                                            reply.getString("creation_date"),
                                            ArrayList(),
                                            0
                                    ))
                        }
                    }
                    // Refreshes the list, which now holds the parent comment and any replies.
                    replyListAdapter?.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                // Parse errors are only printed; the shimmer or progress bar has already been
                // handled above.
                e.printStackTrace()
            }

        }, Response.ErrorListener { mError ->
            // error
            Log.e(TAG, "onErrorResponse profile Error: $mError")

            // The snackbar's retry action calls loadComment again with the same comment id, mode
            // and page.
            val message = Helper.volleyHandlerErrors(mError)
            Helper.showSnackBar(this, message, Snackbar.LENGTH_LONG, "action",
                    getApplicationContext().resources.getString(R.string.lbl_retry),
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // A retry repeats the same kind of load as the request that failed.
                            loadComment(commentId,isLoadMore,page)
                        }
                    })

        }) {

            // Volley calls this when it builds the request body, so battleId is read then: 0 on
            // the first load, the server's value afterwards.
            override fun getParams(): Map<String, String> {
                // Posting parameters to create post url
                val params = HashMap<String, String>()
                params.put("comment_id", commentId.toString())
                params.put("post_type", "read_battle_replies")
                // Page 0 for initial loads, refreshes and restarts; 2 or more for load-more.
                params.put("page", page.toString())
                params.put("bid", battleId.toString())
                params.put("current_user_id", session!!.userId.toString())

                return params
            }
        }
        // Responses are not cached, so a refresh or restart always goes to the server.
        strReq.setShouldCache(false)
        // Volley retry policy with initial timeout 0 ms, at most 1 retry and backoff multiplier 1.
        strReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_load_single_comment")
    }

    private fun insertReply() {
        // Read before the request is built; this text is used for the inserted list item, while
        // getParams reads the input again when the request is sent.
        val replyInput = replyToInput?.text.toString()
        //Get mentioned user list
        val mentionedUserIds = Helper.mentionedUserFiltered(replyInput, userMentionMap)
        userMentionCommaList = mentionedUserIds.joinToString(",")

        // A POST with post_type "create_battle_reply"; the send icon is re-enabled in both
        // listeners.
        val strReq = object : StringRequest(Request.Method.POST,
                AppConfig.URL_BATTLES, Response.Listener { response ->
            //success
            try {

                val jObj = JSONObject(response)

                val error = jObj.getBoolean("error")
                //Check for no error in response
                if(error){
                    // On "error": true only a toast is shown; the input keeps its text so the user
                    // can send again.
                    Helper.showToast(getApplicationContext(), getApplicationContext().resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
                }else{
                    Helper.showToast(getApplicationContext(), getApplicationContext().resources.getString(R.string.reply_added), Toast.LENGTH_LONG)

                    val current_date : java.util.Date = java.util.Date()
                    // Local time in the same pattern the server uses for creation_date, so the new
                    // item displays like loaded ones until the next refresh.
                    val fmt_date =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(current_date)

                    // Index 1 puts the new reply directly under the parent comment at index 0,
                    // newest first. It is skipped while the parent is not in replyList, and a later
                    // load shows the reply from the server.
                    if (replyList.isNotEmpty()) replyList.add(1, Reply(
                            jObj.getInt("replyId"),
                            jObj.getInt("battleId"),
                            User(session!!.userId!!,
                                    session!!.userUid!!,
                                    session!!.fullName,
                                    "",
                                    "",
                                    "",
                                    AppConfig.URL_PATH_USER+session!!.userId.toString()+"_"+session!!.userUid+"/"+session!!.userId.toString()+"_"+session!!.userImg,
                                    "",
                                    ""
                            ),
                            replyInput,
                            fmt_date,
                            ArrayList(),
                            0
                    ))
                    // Clearing the input also fires afterTextChanged, which switches the icon to
                    // black, clears userMentionMap and hides the mention list;
                    // userMentionCommaList and mentionedUserIds were computed earlier and are not
                    // affected.
                    replyToInput?.setText("")


                    // One refresh covers both the inserted reply and the cleared input.
                    replyListAdapter?.notifyDataSetChanged()

                    // getting push keys from back end
                    val title = getApplicationContext().resources.getString(R.string.app_name)
                    // Comma-separated receiver ids from the server; an empty string skips the
                    // subscriber push.
                    val subscriberIds = jObj.getString("user_receiver_unique_id")
                    // Same avatar URL pattern as in onCreate, attached to every push sent below.
                    val userImagePushNotify = AppConfig.URL_PATH_USER + session!!.userId.toString() + "_" + session!!.userUid + "/"  + session!!.userId.toString()+"_"+session!!.userImg
                    // Push type and tag stay empty unless the battle owner is notified
                    var pushType = ""
                    // pushType and tagId are set only in the owner branch, so subscriber pushes
                    // reuse "reply" and "reply<commentId>" when the owner was notified and empty
                    // strings otherwise.
                    var tagId = ""

                    //Notify the battle owner
                    if(jObj.getString("battle_owner_id") != "") {
                        // Message text is the sender's full name, the "replied to your battle"
                        // label and the battle title, separated by spaces.
                        val pushMessage = session!!.fullName + " " + getApplicationContext().resources.getString(R.string.lbl_reply_comment_your_battle) + " " + battleTitle

                        // Setting JSON String with Post creation params
                        val dataJsonString = "\"activity\": \"reply\"," +
                                "\"itemId\": \""+jObj.getString("battle_owner_id")+"\"," +
                                "\"activityId\": \""+comment?.id+"\"," +
                                "\"itemUid\": \""+battleOwnerId+"\"," +
                                "\"itemOwnerName\": \""+battleOwnerName+"\"," +
                                "\"itemUidTemp\": \""+battleOwnerId+"\"," +
                                "\"itemName\": \""+battleTitle+"\""

                        // The tag is "reply" followed by the parent comment id, e.g. "reply42" for
                        // comment 42.
                        tagId = "reply" + comment?.id
                        pushType = "reply"
                        // Sent to the id in battle_owner_id as type "reply", with the tag, avatar
                        // and data string built above.
                        NotificationHelper.sendPushNotification(jObj.getString("battle_owner_id"), title, pushMessage, "reply", tagId, userImagePushNotify, dataJsonString, 1)
                    }

                    //If Other battle subscribers
                    if(subscriberIds != "") {

                        // Setting JSON String with Post creation params
                        val subscriberJsonString = "\"activity\": \"reply\"," +
                                "\"itemId\": \""+jObj.getString("battle_owner_id")+"\"," +
                                "\"activityId\": \""+comment?.id+"\"," +
                                "\"itemUid\": \""+battleOwnerId+"\"," +
                                "\"itemOwnerName\": \""+battleOwnerName+"\"," +
                                "\"itemUidTemp\": \""+battleOwnerId+"\"," +
                                "\"itemName\": \""+battleTitle+"\""

                        // Subscribers get the "replied on battle" label instead of the owner's
                        // message.
                        val subscriberMessage = session!!.fullName + " " + getApplicationContext().resources.getString(R.string.lbl_reply_battle) + " " + battleTitle

                        //Get subscriberList with UniqueId
                        val subscriberList: List<String> = subscriberIds.split(",").toList()

                        // Chunk size for subscriber pushes; lists no longer than this go out in
                        // one call.
                        val loopSize = AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP
                        //Calc array length
                        val length: Int = subscriberList.size

                        //Send in chunks when the subscriber list is longer than the loop size
                        if(length > loopSize){

                            // startIndex and lastIndex bound the current chunk; loopLastIndex adds
                            // up the sizes of all chunks before the last one.
                            var startIndex = 0
                            var lastIndex = 0
                            // Running total of ids already sent in full chunks; the last chunk
                            // uses it to reach the end of the list.
                            var loopLastIndex = 0

                            //Index of the last chunk
                            var maxLoop = ceil(length / 98.0).toInt() - 1

                            //Start Loop
                            if(maxLoop >= 0) {
                                // Each pass sends the sublist from startIndex up to lastIndex as
                                // one comma-joined push.
                                for (aLoop in 0..maxLoop) {
                                    // Chunk k starts at k * loopSize; the end is (k + 1) *
                                    // loopSize for every chunk but the last.
                                    startIndex = (aLoop * loopSize)
                                    lastIndex = ((aLoop + 1) * loopSize)
                                    //The last chunk ends at the end of the list
                                    if (aLoop!= maxLoop) {
                                        // Adds the full chunk's size to the running total before
                                        // the chunk is sent.
                                        loopLastIndex += subscriberList.subList(startIndex, lastIndex).size
                                    } else {
                                        // Works out to length, so the last chunk runs to the end
                                        // of the list; e.g. with length 250 and 200 ids in earlier
                                        // chunks, lastIndex becomes 200 + 50 = 250.
                                        lastIndex = loopLastIndex + (length-loopLastIndex)
                                    }
                                    // subList takes a start index and an exclusive end index, so
                                    // the chunks do not overlap; TextUtils.join turns each chunk
                                    // back into a comma-separated string.
                                    val trimmedUserId: String = TextUtils.join(",", subscriberList.subList(startIndex,lastIndex))
                                    NotificationHelper.sendPushNotification(trimmedUserId, title, subscriberMessage, pushType, tagId, userImagePushNotify, subscriberJsonString, 1)
                                }
                            }
                        }else {
                            // Short lists reuse the server's comma string without splitting it.
                            NotificationHelper.sendPushNotification(subscriberIds, title,subscriberMessage, pushType, tagId, userImagePushNotify, subscriberJsonString, 1)
                        }
                    }

                    //If any mention user exist
                    if(userMentionCommaList != "") {
                        // Setting JSON String with Post creation params
                        val mentionJsonString = "\"activity\": \"" + "mention_tagging" + "\"," +
                                "\"itemId\": \"" + battleId + "\"," +
                                "\"activityId\": \"" + comment?.id + "\"," +
                                "\"itemUid\": \"" + jObj.getString("battle_owner_id") + "\"," +
                                "\"itemOwnerName\": \"" + battleOwnerName + "\"," +
                                "\"itemUidTemp\": \"" + jObj.getString("battle_owner_id") + "\"," +
                                "\"itemName\": \"" + battleTitle + "\""

                        // Mention pushes use their own type and tag, independent of the owner
                        // branch.
                        val mentionPushType = "mention_tagging"
                        // e.g. user 7 mentioning in battle 12 gives "mention_tagging_7_12".
                        val mentionTagId = mentionPushType + "_" + session!!.userId + "_" + battleId
                        val mentionMessage = session!!.fullName + " " + getApplicationContext().resources.getString(R.string.lbl_tagging) + " " + battleTitle
                        // All mentioned ids go out in one push as the comma string built at the
                        // start of insertReply.
                        NotificationHelper.sendPushNotification(userMentionCommaList!!, title, mentionMessage, mentionPushType, mentionTagId, userImagePushNotify, mentionJsonString, 1)
                        // Clears the mention state after the push so the next reply starts with
                        // none.
                        mentionedUserIds.clear()
                        userMentionMap?.clear()
                    }
                }
                // Re-enables sending after a server answer has been handled, whether it reported
                // an error or success.
                replyToSendImage!!.isClickable = true
            }catch (e: JSONException) {
                e.printStackTrace()
            }

        }, Response.ErrorListener { mError ->
            // error
            Log.e(TAG, " Error: " + mError.message)
            // A network or server failure also re-enables the send icon so the user can tap again.
            replyToSendImage!!.isClickable = true

            val message = Helper.volleyHandlerErrors(mError)
            // The snackbar's action label is empty and its click handler does nothing, so the
            // message is informational only.
            Helper.showSnackBar(this, message, Snackbar.LENGTH_LONG, "action", "",
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {

                        }
                    })
        }) {

            // Called when Volley builds the body; the parent id, its battle id and its author come
            // from comment and are sent as "null" if no load has succeeded.
            override fun getParams(): Map<String, String> {
                // Posting parameters to create post url
                val params = HashMap<String, String>()
                params.put("post_type", "create_battle_reply")
                params.put("bid", comment?.battleId.toString())
                params.put("uid", session!!.userId.toString())
                // Reads the live input text at request time, not the replyInput value captured
                // earlier.
                params.put("comment", replyToInput?.text.toString())
                params.put("battleUid", battleOwnerId.toString())
                params.put("battleTitle", battleTitle!!)
                params.put("parentId", comment?.id.toString())
                params.put("replyToUserId", comment?.user?.id.toString())
                params.put("battleOwnerName", battleOwnerName)
                // "mentionUserId" carries the comma-joined ids, empty when no one was mentioned.
                params.put("mentionUserId", userMentionCommaList.toString())

                return params
            }
        }
        // Same one-retry, no-cache setup as loadComment.
        strReq.retryPolicy = DefaultRetryPolicy(0,1, 1f)
        strReq.setShouldCache(false)
        // Adding request to request queue
        AppController.getInstance()?.addToRequestQueue(strReq, "req_send_reply")
    }

    /**
     * mUserTagName is the text after "@"; mnPosition is the index of that "@" in the input and is
     * kept by the click handler to place the chosen name.
     */
    private fun loadUsersFromBackEnd(mUserTagName: String, mnPosition: Int) {
        // A POST with post_type "get_user_mentions"; every response replaces the list's adapter
        // and click handler.
        val strReq  = object : StringRequest(Request.Method.POST,
            AppConfig.URL_BATTLES, Response.Listener { response ->
                // success response

                try {

                    val jObj = JSONObject(response)

                    val error = jObj.getBoolean("error")

                    //Check for no error in response
                    if (!error) {

                        // Each entry in "nameTags" fills the same index of the four lists below,
                        // so index i describes one user in every list.
                        val users = jObj.getJSONArray("nameTags")

                        val count = users.length()
                        var mUserRealNameArrayList : ArrayList<String> = ArrayList()
                        var mUserNameArrayList : ArrayList<String> = ArrayList()
                        var mUserIdArrayList : ArrayList<String> = ArrayList()
                        var mUserImageArrayList : ArrayList<String> = ArrayList()

                        // With no matches the current suggestion list and its visibility are left
                        // as they were.
                        if (count > 0) {

                            for (i in 0..count - 1) {

                                val user = (users.getJSONObject(i))

                                //Get user data list
                                mUserRealNameArrayList.add(user.getString("first_name") + " " + user.getString("last_name"))
                                mUserNameArrayList.add(user.getString("username"))
                                mUserIdArrayList.add(user.getString("id"))
                                // Avatar URL uses the same id_uid/id_image layout as elsewhere;
                                // here the key is "uid".
                                mUserImageArrayList.add(AppConfig.URL_PATH_USER+user.getString("id")+"_"+user.getString("uid")+"/"+user.getString("id")+"_"+user.getString("avatar_link"))

                            }
                            // The adapter gets the four parallel lists; getItem and getUserId read
                            // them at a clicked position.
                            val userTagListAdapter = MentionListAdapter(this, mUserIdArrayList, mUserRealNameArrayList, mUserNameArrayList, mUserImageArrayList)

                            if(mentionListView != null) {
                                mentionListView!!.adapter = userTagListAdapter
                            }
                            if (mentionListView != null) {
                                mentionListView!!.visibility = View.VISIBLE
                            }

                            // Each response installs a new handler, which keeps the mnPosition of
                            // the lookup that produced it.
                            mentionListView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

                                // value the view was clicked
                                val mUserName = userTagListAdapter.getItem(position) // user first name
                                // The id stored as the map value and later sent in mentionUserId.
                                val mUserId = userTagListAdapter.getUserId(position) // user id

                                //Make mentionListView GONE after selected
                                if (mentionListView != null) {
                                    mentionListView!!.visibility = View.GONE
                                }

                                // A pick is accepted while the map holds at most
                                // MENTION_COUNT_LIMIT names; otherwise a toast reports the limit
                                // and the text is left unchanged.
                                if (userMentionMap!!.size <= AppConfig.MENTION_COUNT_LIMIT) {

                                    // The main_red color becomes the background span that
                                    // highlights the inserted name.
                                    val fontStyle = ContextCompat.getColor(this, R.color.main_red)

                                    // Builds a one-name spannable with the span from offset 0 to
                                    // its length; SPAN_INCLUSIVE_EXCLUSIVE extends the span over
                                    // text typed at its start.
                                    val styledText = SpannableStringBuilder()
                                    val span = BackgroundColorSpan(fontStyle)

                                    val string = mUserName.toString()
                                    var offsetStart = styledText.length
                                    styledText.append(string)
                                    var offsetEnd = styledText.length
                                    styledText.setSpan(span, offsetStart, offsetEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                                    // Get the start and end of the selection
                                    val selectionStart = Math.max(mnPosition, 0) // set mnPosition for mentionedSearch update
                                    // getSelectionEnd returns -1 when there is no selection, so it
                                    // is clamped to 0.
                                    val selectionEnd = Math.max(replyToInput!!.selectionEnd, 0)

                                    // Replace the selected text with the new text
                                    replyToInput!!.text.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
                                            SpannableStringBuilder("@").append(styledText).append(" "), 0, styledText.length + 2)

                                    // Helper.getMentionedUsername runs on the text after the
                                    // replacement, so the new name is already present when the map
                                    // is pruned below.
                                    val mentionedUserValid  = Helper.getMentionedUsername(replyToInput!!.text.toString(), userMentionMap)

                                    // Duplicate picks keep the first id stored for that name.
                                    if(!userMentionMap!!.containsKey(mUserName.toString())){
                                        userMentionMap?.put(mUserName.toString(), mUserId.toString())
                                    }

                                    //Compare if any mention is invalid in main replyInput then delete from list
                                    for ((key, value) in userMentionMap!!.toList()) {
                                        if (!mentionedUserValid.contains(key)) {
                                            userMentionMap!!.remove(key)
                                        }
                                    }

                                } else {
                                    // Uses AppController's context for the limit toast.
                                    Helper.showToast(AppController.getContext(), getApplicationContext().resources.getString(R.string.msg_tag_limit), Toast.LENGTH_LONG)
                                }
                            }

                        }
                    }
                } catch (e: JSONException) {
                    // Parse errors are only printed; the previous suggestion list stays as it was.
                    e.printStackTrace()
                }
            }, Response.ErrorListener { mError ->
                // error
                Log.e(TAG, "onErrorResponse profile Error: $mError")

                // The snackbar shows a retry label, but its click handler does nothing.
                val message = Helper.volleyHandlerErrors(mError)
                Helper.showSnackBar(this, message, Snackbar.LENGTH_LONG, "action",
                    getApplicationContext().resources.getString(R.string.lbl_retry),
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                        }
                    })
            }){

                // Sends the partial name, the request type and the current user's id.
                override fun getParams(): Map<String, String> {
                    // Posting parameters to create post url
                    val params = HashMap<String, String>()
                    params.put("user_tag_name", mUserTagName)
                    params.put("post_type", "get_user_mentions")
                    params.put("user_id", session!!.userId.toString())

                    return params
                }
            }

        // Not cached, so every keystroke that hits a mention asks the server again.
        strReq.setShouldCache(false)
        strReq.retryPolicy = DefaultRetryPolicy(0,1, 1f)
        // Adding request
        AppController.getInstance()?.addToRequestQueue(strReq, "req_load_users_from_back_end")
    }
}
