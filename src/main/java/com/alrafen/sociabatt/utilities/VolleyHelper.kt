/*
 * Sends the app's server actions (votes, follow and notification changes, battle and comment
 * removal, favorites, time extensions, settings, brag and publish state) as Volley POST requests.
 * Each method builds a request for an AppConfig endpoint and pairs it with a success and an error
 * listener. It then turns caching off through the file-private shouldCache extension and enqueues
 * the request on AppController's shared queue under a per-action tag. Most methods hand body
 * building and reply handling to dedicated request and listener classes, passing a VolleyCallback
 * along. approveDeclineFollowers and PublishUnpublishBattle define the request inline instead,
 * filling getParams and reading the JSON "error" flag themselves. The object keeps no state
 * between calls, and replies arrive asynchronously through the listeners.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.view.UnpublishedBattles
import org.json.JSONException
import org.json.JSONObject

object VolleyHelper {
    /**
     * Log tag set to the class's simple name, "VolleyHelper".
     */
    val TAG: String = VolleyHelper::class.java.simpleName

    fun setVoting(mContext: Context, isVoted: Int, currentUserId: String, battleId: String, battleUserId: String,
                  battleTitle: String, voteNumber: String, typeMode: String, callback: VolleyCallback) {

        //Request sent for post Voting
        val postVoting = VotingRequest(currentUserId, battleId, battleUserId, battleTitle, voteNumber, typeMode, isVoted, callback, mContext, Request.Method.POST, AppConfig.URL_VOTES, VotingListener(callback, mContext), VotingErrorListener(mContext))

        // Adding request to request queue
        postVoting.shouldCache = false
        // getInstance() may return null, and the safe call then skips enqueueing: no request is
        // sent and neither listener nor the callback runs. Every method below follows this
        // pattern.
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(postVoting, "req_voting")


    }

    fun setUserNotification(mContext: Context, currentUserId: String, followerId: String,
                            isBlocked: Boolean, isNotify: String, callback: VolleyCallback) {

        // UserNotificationRequest receives this helper object itself as its first argument, along
        // with the isBlocked flag and the isNotify string.
        val blockUnblockRequest = UserNotificationRequest(this, currentUserId, followerId, isBlocked, isNotify, mContext, callback, Request.Method.POST, AppConfig.URL_USERPROFILE, UserNotificationListener(mContext, callback), UserNotificationErrorListener(mContext))

        // Adding request to request queue
        blockUnblockRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(blockUnblockRequest, "req_user_notification")


    }

    /**
     * The constructor takes topicId before userUniqueId, the reverse of this method's parameter
     * order, so keep the positions straight when editing.
     */
    fun removeMyBattle(battleId: Int, battleOwner: String, context: Context, battleUid: Int, userUniqueId: String, topicId: String, callback: VolleyCallback) {
        val removeBattleRequest = RemoveMyBattleRequest(battleId, battleOwner, battleUid, topicId, userUniqueId, context, callback, Request.Method.POST, AppConfig.URL_BATTLES, RemoveMyBattleResponseListener(context, callback), RemoveMyBattleErrorListener(context))
        // Adding request to request queue
        removeBattleRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(removeBattleRequest, "req_remove_my_battle")
    }

    /**
     * Same parameters and endpoint as removeFollowers below; the two differ only in their request
     * and listener classes and in the queue tag.
     */
    fun followRequest(context: Context, currentUserId: String, followerId: String, friendStatus: String, callback: VolleyCallback) {
        val followRequest = FollowRequestStringRequest(currentUserId, followerId, friendStatus, context, callback, Request.Method.POST, AppConfig.URL_USERPROFILE, FollowRequestResponseListener(context, callback), FollowRequestErrorListener(context))
        // Adding request to request queue
        followRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(followRequest, "req_approve_decline")


    }

    fun removeFollowers(context: Context, currentUserId: String, followerId: String, friendStatus: String, callback: VolleyCallback) {
        val followRequest = RemoveFollowersRequest(currentUserId, followerId, friendStatus, context, callback, Request.Method.POST, AppConfig.URL_USERPROFILE, RemoveFollowersResponseListener(context, callback), RemoveFollowersErrorListener(context))
        // Adding request to request queue
        followRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(followRequest, "req_remove")
    }

    fun approveDeclineFollowers(context: Context, currentUserId: String, followerId: String, requestStatus: String, callback: VolleyCallback) {
        // An anonymous StringRequest subclass, so that getParams can capture this call's
        // arguments.
        val followRequest = object : StringRequest(Method.POST, AppConfig.URL_USERPROFILE,
                Response.Listener { s ->
                    Log.i("tagconvertstr", "[$s]")
                    try {
                        val jObj = JSONObject(s)
                        // getBoolean throws JSONException when "error" is missing or not a
                        // boolean. The catch below only prints the stack trace, so in that case
                        // the callback is never called.
                        val error = jObj.getBoolean("error")
                        if (error) {
                            val message = context.resources.getString(R.string.msg_error_occurred)
                            Helper.showToast(context, message, Toast.LENGTH_LONG)
                        }
                        // Runs even when error is true, after the toast, so callers receive the
                        // raw response either way and must check the flag themselves.
                        callback.onSuccess(s)


                    } catch (e: JSONException) {
                        // JSON error
                        e.printStackTrace()
                    }
                },
                ApproveDeclineFollowersErrorListener(context)) {
            /**
             * Request parameters
             */
            override fun getParams(): Map<String, String> {
                // Volley sends this map as the POST form body; uid, follower_id and status carry
                // the method's arguments unchanged.
                val params = HashMap<String, String>()
                params["post_type"] = "approve_decline_follower"
                params["uid"] = currentUserId
                params["follower_id"] = followerId
                params["status"] = requestStatus

                return params
            }
        }

        // Adding request to request queue
        followRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(followRequest, "req_follower_approve_decline")
    }

    fun setFavoriteBattle(context: Context, battleId: String, currentUserId: String, isFavorite: Boolean) {

        // isFavorite goes to both the request and the response listener. This method takes no
        // callback, so the caller is not told the outcome.
        val favoriteRequest = SetFavoriteBattleRequest(isFavorite, battleId, currentUserId, context, Request.Method.POST, AppConfig.URL_BATTLES, SetFavoriteBattleResponseListener(isFavorite, context), SetFavoriteBattleErrorListener(context))
        // Adding request to request queue
        favoriteRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(favoriteRequest, "req_set_favorite_battle")

    }

    fun removeComment(commentId: String, isParent: String, BattleId: String, context: Context, callback: VolleyCallback) {
        // The spinner is shown before the request is queued, and the same dialog instance is
        // handed to the request and to both listeners.
        val pDialog = ProgressDialogsUtils.showSpinnerProgressDialog(context, context.resources.getString(R.string.lbl_deleting))
        val removeCommentRequest = RemoveCommentStringRequest(commentId, isParent, BattleId, pDialog, context, callback, Request.Method.POST, AppConfig.URL_BATTLES, RemoveCommentResponseListener(pDialog, context, callback), RemoveCommentErrorListener(pDialog, context))
        // Adding request to request queue
        removeCommentRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(removeCommentRequest, "req_remove_comment")
    }

    fun extendBattleTime(mContext: Context, which: Int?, b: Battle, session: SessionManager, callback: VolleyCallback) {
        // which may be null; Helper.getExtendTimeValue maps it to the extension value, which is
        // sent as a string.
        val extendTime = Helper.getExtendTimeValue(which).toString()
        val battlePostRequest = ExtendBattleTimeStringRequest(b, extendTime, session, mContext, callback, Request.Method.POST, AppConfig.URL_BATTLES, ExtendBattleTimeResponseListener(mContext, callback), ExtendBattleTimeErrorListener(mContext))
        // Adding request to request queue
        battlePostRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(battlePostRequest, "req_battle_extend_time")

    }

    fun setUserSettings(mContext: Context, settingName: String, settingValue: String, session: SessionManager, callback: VolleyCallback?) {
        //Request sent for update user settings
        val settingRequest = UserSettingsRequest(session, settingValue, settingName, mContext, Request.Method.POST, AppConfig.URL_SETTINGS, UserSettingsListener(mContext), UserSettingsErrorListener(mContext))
        // Turning caching off means Volley neither answers this request from its cache nor stores
        // its response.
        settingRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(settingRequest, "req_user_settings")
    }


    fun getUsersForBrag(mContext: Context, message: String, battle: Battle, bragCase: String, session: SessionManager?, callback: VolleyCallback) {
        // session, battle, message and bragCase go to both the request and
        // GetUsersForBragResponseListener, so the listener works with the same values that were
        // sent.
        val bragRequest = GetUsersForBragStringRequest(session, battle, bragCase, mContext, message, callback, Request.Method.POST, AppConfig.URL_BATTLES, GetUsersForBragResponseListener(mContext, session, battle, message, bragCase, callback), GetUsersForBragErrorListener(mContext))
        // Adding request to request queue
        bragRequest.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(bragRequest, "req_user_brag")


    }

    fun setGetBragStatus(
        context: Context?,
        battle: Battle,
        isOwner: Boolean,
        winningBattle: Boolean,
        v: View,
        activity: AppCompatActivity?,
        session: SessionManager?,
        isSave: Boolean
    ) {
        // context is nullable here, but context!! throws NullPointerException while the arguments
        // are evaluated, so a null context stops the call before anything is queued.
        val getBragRequest = SetGetBragStatusRequest(
            session, battle, isSave, v, activity, isOwner,
                winningBattle, context, Request.Method.POST, AppConfig.URL_BATTLES,
                SetGetBragStatusResponseListener(isSave, v, activity, isOwner, winningBattle, battle, context!!),
                SetGetBragStatusErrorListener
        )
        // Adding request to request queue
        getBragRequest.shouldCache = false
        AppController.getInstance()?.addToRequestQueue(getBragRequest, "req_get_brag_battle_status")
    }
    /**
     * A status of 2 publishes the battle; any other value, null included, unpublishes it. For
     * example, status 2 posts "publish_battles", while status 1 posts "unpublish_battles".
     */
    fun PublishUnpublishBattle(context: Context, battleId: String, currentUserId: String,status: Int?) {
        //Request sent for publish or unpublish Battle
        val publishUnPublish = object : StringRequest(Method.POST, AppConfig.URL_BATTLES,
                Response.Listener { s ->
                    try {
                        val jObj = JSONObject(s)
                        // As in approveDeclineFollowers, a missing or non-boolean "error" key
                        // lands in the JSONException catch and no snackbar is shown.
                        val error = jObj.getBoolean("error")

                        // Check for error node in json
                        val message: String
                        if (!error) {
                            // battle published or unpublished successfully.
                            message = if(status == null || status != 2) {
                                AppController.getContext()?.resources?.getString(R.string.msg_unpublish_battle).toString()
                            }else
                                AppController.getContext()?.resources?.getString(R.string.msg_publish_battle).toString()
                        } else {
                            // Error in publish. Get the error message
                            message = AppController.getContext()?.resources?.getString(R.string.msg_error_occurred).toString()
                        }
                        // The check compares the runtime class's simple name. Both branches cast
                        // context to Activity, so a non-Activity context throws ClassCastException
                        // here.
                        if (context.javaClass.simpleName == "UnpublishedBattles") {
                            Helper.showSnackBar((context as Activity), message, Snackbar.LENGTH_LONG, "action", "",
                                    View.OnClickListener {
                                        // Tapping the action opens the UnpublishedBattles screen
                                        // from the calling activity.
                                        val intent = Intent(context, UnpublishedBattles::class.java)
                                        context.startActivity(intent)
                                    })
                        } else {
                            // Callers other than UnpublishedBattles get the lbl_show_list label as
                            // the action text; its tap also opens UnpublishedBattles.
                            Helper.showSnackBar((context as Activity), message, Snackbar.LENGTH_LONG, "action", AppController.getContext()?.resources?.getString(R.string.lbl_show_list),
                                    View.OnClickListener {
                                        val intent = Intent(context, UnpublishedBattles::class.java)
                                        context.startActivity(intent)
                                    })
                        }

                    } catch (e: JSONException) {
                        // JSON error
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    val message = Helper.volleyHandlerErrors(error)
                    // Network and server failures are turned into text by
                    // Helper.volleyHandlerErrors and shown as a long toast; the callers get no
                    // other signal.
                    Helper.showToast(context, message!!, Toast.LENGTH_LONG)
                }) {
            /**
             * Request parameters
             */
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Mirrors the choice in the response listener above; change both together.
                if(status == null || status != 2) {
                    params["post_type"] = "unpublish_battles"
                }else {
                    params["post_type"] = "publish_battles"
                }
                params["bid"] = battleId
                params["uid"] = currentUserId
                // Kotlin's toString on a null Int gives the text "null", so a null status is sent
                // as that string.
                params["status"] = status.toString()
                return params
            }
        }

        // Adding request to request queue
        publishUnPublish.shouldCache = false
        val instance = AppController.getInstance()
        instance?.addToRequestQueue(publishUnPublish, "req_unpublish_battle")

    }


}

// Volley's Request offers shouldCache()/setShouldCache() but no Kotlin property; the calls above
// write it as one.
private var Request<*>.shouldCache: Boolean
    get() = shouldCache()
    set(value) {
        // The property is private to this file and only wraps Volley's setShouldCache, so
        // shouldCache = false above is a plain setter call on each request.
        setShouldCache(value)
    }
