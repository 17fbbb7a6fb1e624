/*
 * Handles the server's reply to a brag request and sends the push notifications it calls for. On
 * success it reads brag_case: for any case but brag_owner it splits the comma-separated users_ids
 * and sends one notification, or one per batch past AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP ids; for
 * brag_owner it notifies only the battle's owner. On failure a no_user_found reply picks a
 * no-winners or no-losers text. The raw reply then goes to the callback before a long toast shows
 * the chosen text.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle
import org.json.JSONException
import org.json.JSONObject

internal class GetUsersForBragResponseListener(private val context: Context, private val session: SessionManager?, private val battle: Battle, private val message: String, private val bragCase: String, private val callback: VolleyCallback) : Response.Listener<String> {

    override fun onResponse(response: String) {
        // msg stays empty unless a branch below sets it, and the toast is shown with it either
        // way.
        var msg = ""
        try {
            Log.i("tagconvertstrBrag", "[" + response + "]")
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")

            if (!error) {
                // This local bragCase from the reply shadows the constructor's bragCase, which is
                // read only in the error branch below.
                val bragCase = jObj.getString("brag_case")
                val appName = context.resources.getString(R.string.app_name)

                val postMsg: String
                val user_ids: String

                if (bragCase != "brag_owner") {
                    user_ids = jObj.getString("users_ids")
                    // session!! throws NullPointerException when no session was given; after it,
                    // session is smart-cast and the later uses need no !!.
                    postMsg = session!!.fullName + " " + context.resources.getString(R.string.lbl_brag_about_battle) + " '" + Battle.getName(battle) + "' " + context.resources.getString(R.string.lbl_battle) + ": " + message
                    // extraData holds two JSON key/value pairs without enclosing braces: the
                    // create_battle activity and the battle id.
                    val extraData = "\"activity\": \"create_battle\",\"itemId\": \"" + battle.battleId.toString() + "\""
                    // Built as URL_PATH_USER + userId_userUid/userId_userImg; for example, user id
                    // 7, uid "abc" and image "p.jpg" give URL_PATH_USER + "7_abc/7_p.jpg".
                    val USER_NOTIFICATION_PATH = AppConfig.URL_PATH_USER + session.userId + "_" + session.userUid + "/" + session.userId + "_" + session.userImg

                    // An empty users_ids splits into one empty element, so size is 1 and the
                    // single-send branch is taken.
                    val resArray = user_ids.split(",").toTypedArray()

                    val asList = resArray.toList()
                    val size = asList.size

                    if (size > AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP) {
                        // Send the notifications in batches
                        val NUMBER_OF_ITERATIONS = Math.ceil((size / 98.0).toDouble()).toInt()
                        var usersIdsList: String
                        // start counts the ids already taken, going up by one for each element of
                        // every slice.
                        var start = 0
                        val max = NUMBER_OF_ITERATIONS - 1
                        for (i in 0..max) {
                            val j = i + 1
                            val m = 0
                            val limit = j * AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP
                            // Each slice starts at i * NUMBER_OF_ELEMENTS_IN_LOOP and ends before
                            // the next multiple. On the last pass size - start + start is just
                            // size, so the slice runs to the end of the list.
                            val subList = asList.subList(i * AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP, if (i == NUMBER_OF_ITERATIONS - 1) size - start + start else limit)
                            for (k in m until subList.size) {
                                start++
                            }

                            // The slice is joined back into the same comma-separated form the
                            // server sent.
                            usersIdsList = TextUtils.join(",", subList)

                            // Every batch gets the same text, tag, path and extra data; the tag is
                            // built from the sender's user id and the battle id.
                            NotificationHelper.sendPushNotification(usersIdsList, appName, postMsg, "brag_battle", "brag_battle" + session.userId + "_" + battle.battleId, USER_NOTIFICATION_PATH, extraData, 1)
                        }

                    } else {
                        NotificationHelper.sendPushNotification(user_ids, appName, postMsg, "brag_battle", "brag_battle" + session.userId + "_" + battle.battleId, USER_NOTIFICATION_PATH, extraData, 1)
                    }
                } else {
                    // For brag_owner the text uses the owner-specific label, and the notification
                    // goes only to battle.userId.
                    postMsg = session!!.fullName + " " + context.resources.getString(R.string.lbl_brag_about_owner_battle) + " '" + Battle.getName(battle) + "' " + context.resources.getString(R.string.lbl_battle) + ": " + message
                    val extraData = "\"activity\": \"create_battle\",\"itemId\": \"" + battle.battleId.toString() + "\""
                    val USER_NOTIFICATION_PATH = AppConfig.URL_PATH_USER + session.userId + "_" + session.userUid + "/" + session.userId + "_" + session.userImg
                    NotificationHelper.sendPushNotification(battle.userId.toString(), appName, postMsg, "brag_battle", "brag_battle" + session.userId + "_" + battle.battleId, USER_NOTIFICATION_PATH, extraData, 1)
                }
                // getString throws JSONException if msg is missing, which skips the callback and
                // the toast even though notifications were already sent.
                val successMsg = jObj.getString("msg")
                msg = context.resources.getString(R.string.msg_brag_sent)

            } else {
                // Error: check whether no user was found
                val errorMsg = jObj.getString("msg")

                // Only a no_user_found reply picks a text, and only for brag_winners or
                // brag_losers; any other case leaves msg empty.
                if (errorMsg == "no_user_found") {

                    if (bragCase == "brag_winners") {
                        msg = context.resources.getString(R.string.msg_brag_no_winners)
                    }
                    if (bragCase == "brag_losers") {
                        msg = context.resources.getString(R.string.msg_brag_no_losers)
                    }
                } else {
                    msg = ""
                }
            }
            // The callback gets the raw reply before the toast, in both branches; a JSONException
            // anywhere above skips both.
            callback.onSuccess(response)
            Helper.showToast(context, msg, Toast.LENGTH_LONG)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
