package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.android.volley.ParseError
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONException
import org.json.JSONObject

/**
 * [ReadSingleBattleListener]
 *
 * => this class is responsible for handling server response on battle read database request
 * and update ui widgets based on server response
 */
class ReadSingleBattleListener(val activity: NewSingleBattleActivity, private val isLoadMore: Boolean) : Response.Listener<String> {
    /**
     * Handles one page of the battle response, either the first load or a "load more" page.
     */
    override fun onResponse(response: String) {

        // The first load defers the shimmer task. A "load more" page hides the progress bar
        // instead and shows the overlay.
        if (!isLoadMore) {
            // run the shimmer task after [AppConfig.SHIMMER_LOAD_TIME]
            Handler().postDelayed(ShowBattleRunnable(this), AppConfig.SHIMMER_LOAD_TIME)
        } else {
            activity.pBar?.visibility = View.GONE
            activity.backgroundOverlay?.visibility = View.VISIBLE
            // The overlay is made visible but its foreground alpha is 0 (fully transparent on the
            // 0–255 drawable scale).
            activity.backgroundOverlay?.foreground?.alpha = 0
        }

        // A missing key or malformed JSON throws here. It is printed below and the adapter is
        // refreshed, so items added before the throw are shown.
        try {
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")
            Log.i("tagconvertstr", "[$response]")
            if (!error) {
                //get object response
                val battleObj = jObj.getJSONObject("single_battle")
                // This key is read on every successful response, even one without a header.
                val commentsError = jObj.getBoolean("battle_comments_error")

                /**
                 * if this server response is header of the battle
                 * so do new battle object and add it to the battles'list
                 */
                if (battleObj.getString("response") == "header_loaded") {
                    //get data from json response object
                    val avatarLink = if (battleObj.getString("avatarLink") != "") AppConfig.URL_PATH_USER + battleObj.getInt("userId") + "_" + battleObj.getString("userUniqueId") + "/" + battleObj.getInt("userId") + "_" + battleObj.getString("avatarLink") else ""
                    // Both side percentages are computed against the same total "votes_count".
                    val voteSideOnePercentage = Helper.getPercentageValues(battleObj.getString("vote_sideone_count"), battleObj.getString("votes_count"))
                    val voteSideTwoPercentage = Helper.getPercentageValues(battleObj.getString("vote_sidetwo_count"), battleObj.getString("votes_count"))
                    val isBattleFavorite = battleObj.getInt("favorite") == 1

                    // Any pick other than "1" or "2" keeps pick "0" and counts the user as not
                    // voted.
                    var currentUserPick = "0"
                    var isCurrentUserVoted = 0

                    if (battleObj.getString("currentUserPick") == "1") {
                        currentUserPick = "1"
                        isCurrentUserVoted = 1
                    }
                    if (battleObj.getString("currentUserPick") == "2") {
                        currentUserPick = "2"
                        isCurrentUserVoted = 1
                    }

                    val pickValue = battleObj.getString("pickValue")

                    //get country accord to the device language dialect and the current language
                    var country = when {
                        // The device language takes effect only when the chosen language is "dv"
                        // or "lanDevice". Otherwise the explicit language decides.
                        activity.languageD == "fr" && (activity.language == "dv" || activity.language == "lanDevice") -> battleObj.getString("country_fr")
                        activity.languageD == "ar" && (activity.language == "dv" || activity.language == "lanDevice") -> battleObj.getString("country_ar")
                        activity.language == "fr" -> battleObj.getString("country_fr")
                        activity.language == "ar" -> battleObj.getString("country_ar")
                        else -> battleObj.getString("country")
                    }
                    // An empty localized country falls back to the default "country" field.
                    if (country == "") {
                        country = battleObj.getString("country")
                    }

                    //add current battle object to the battles'list
                    activity.battleList!!.add(Battle(battleObj.getInt("battleId"), battleObj.getString("battleUid"), battleObj.getInt("userId"), battleObj.getString("userUniqueId"), battleObj.getString("first_name") + " " + battleObj.getString("last_name"), avatarLink, battleObj.getString("title"), country, battleObj.getString("creation_date"), battleObj.getString("date_after_extend"), battleObj.getString("end_date"), battleObj.getString("first_statement"), battleObj.getString("second_statement"), battleObj.getString("first_image"), battleObj.getString("second_image"), battleObj.getInt("votes_count"), battleObj.getInt("replies_count"), isBattleFavorite, battleObj.getInt("status"), battleObj.getString("topicName"), battleObj.getString("topicImg"), battleObj.getString("topicId"), currentUserPick, isCurrentUserVoted, voteSideOnePercentage, voteSideTwoPercentage, battleObj.getString("vote_sideone_count"), battleObj.getString("vote_sidetwo_count"), battleObj.getString("battles_permission_id"), battleObj.getString("perm_name"), battleObj.getString("type"), pickValue, battleObj.getString("lifeTime")))

                    // the activity's battle is the first item of the battles'list
                    activity.battle = activity.battleList!![0] as Battle
                }


                /**
                 * if there are no errors in loading comments [replies]
                 * so should we load them and add them to the battles'list
                 */
                if (commentsError.not()) {
                    //get json array of battle comments : replies
                    val commentsArr = jObj.getJSONArray("battle_comments")


                    // Each top-level comment is appended after the header as one Reply that holds
                    // its nested replies. On the first load the header sits at index 0, and that
                    // item is read as activity.battle.
                    for (i in 0 until commentsArr.length()) {
                        // A fresh list per comment, so nested replies are never shared between
                        // comments.
                        val replyList = ArrayList<Reply>()
                        val commentObj = commentsArr.getJSONObject(i)

                        //get battle new comments : [replies of the main commentObj]
                        val newComments = commentObj.getJSONArray("replies")

                        for (j in 0 until newComments.length()) {
                            val newComment = newComments.getJSONObject(j)
                            // The avatar URL is URL_PATH_USER + "userId_uniqueId/userId_avatar".
                            // For example, userId 7, uniqueId "abc" and avatar "p.jpg" give
                            // URL_PATH_USER + "7_abc/7_p.jpg". An empty avatar_link yields "".
                            val newUser = User(newComment.getInt("userId"), "", newComment.getString("first_name"), newComment.getString("last_name"), "", "", if (newComment.getString("avatar_link") != "") AppConfig.URL_PATH_USER + newComment.getInt("userId") + "_" + newComment.getString("userUniqueId") + "/" + newComment.getInt("userId") + "_" + newComment.getString("avatar_link") else "", "", "")

                            //add the reply to the comment's reply list
                            replyList.add(Reply(newComment.getInt("replyId"), newComment.getInt("battleId"), newUser, newComment.getString("comment"), newComment.getString("creation_date"), ArrayList(), newComment.getInt("count")))
                        }

                        //add current comment object to the battlesList
                        activity.battleList!!.add(Reply(commentObj.getInt("replyId"), commentObj.getInt("battleId"), User(commentObj.getInt("userId"), "", commentObj.getString("first_name"), commentObj.getString("last_name"), "", "", if (commentObj.getString("avatar_link") != "") AppConfig.URL_PATH_USER + commentObj.getInt("userId") + "_" + commentObj.getString("userUniqueId") + "/" + commentObj.getInt("userId") + "_" + commentObj.getString("avatar_link") else "", "", ""), commentObj.getString("comment"), commentObj.getString("creation_date"), replyList, commentObj.getInt("count")))

                    }
                }

                //update ui component(s) when viewing more comments
                activity.adapter?.notifyDataSetChanged()

                /**
                 * if this battle is deleted
                 * so return the user to the main activity and show a message to the user
                 */
            } else {
                //go to main activity
                val intent = Intent(activity, MainActivity::class.java)
                // "error" true is treated as a deleted battle: the user is sent to MainActivity
                // and this screen is finished.
                activity.startActivity(intent)
                activity.finish()
                //show toast to notify user
                val msg = activity.applicationContext.resources.getString(R.string.msg_content_deleted)
                Helper.showToast(activity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            // Parse failures show the error snackbar with its retry, and on the first load the
            // shimmer task is already posted.
            e.printStackTrace()
            activity.adapter?.notifyDataSetChanged()
            ReadSingleBattleErrorListener(activity).onErrorResponse(ParseError(e))
        }

    }
}
