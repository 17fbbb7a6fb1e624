/*
 * Parses a news feed response into Battle objects that are appended to the activity's battle list,
 * after hiding the loading indicator for the request mode. A successful payload first checks the
 * current user's status; it may send the user to account deletion or log them out, and then stops.
 * Otherwise it stores the user's avatar and builds one Battle for each array entry. An error
 * payload either logs the user out or shows a no-battles toast. Afterwards the empty-state layout
 * is updated and the adapter is notified. A JSON parse failure skips both steps and only logs.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.preferences.DeleteAccountActivity
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONException
import org.json.JSONObject

class NewsFeedResponseListener(val activity: MainActivity, val isLoadMore: Boolean) :
        Response.Listener<String> {

    override fun onResponse(response: String) {
        if (!isLoadMore) {
            // The shimmer swap waits AppConfig.SHIMMER_LOAD_TIME, but parsing below runs at once,
            // so items may be added before the list becomes visible.
            Handler().postDelayed({
                activity.linearLayoutShimmer!!.visibility = View.GONE
                activity.recyclerView!!.visibility = View.VISIBLE
                activity.mShimmerViewContainer!!.stopShimmer()
            }, AppConfig.SHIMMER_LOAD_TIME)
        } else {
            activity.pBar!!.visibility = View.GONE
        }

        try {
            val json = JSONObject(response)
            Log.d("testing", "test" + json)

            // These three fields are read before the error flag is checked. A response missing any
            // of them, even an error response, throws JSONException and ends in the catch.
            val error = json.getBoolean("error")
            val currentStatus = json.getString("current_status")
            val cur_user = json.getJSONObject("current_user")

            // check for error flag
            if (error == false) {

                // Status 3 leads to the delete account screen. Any other status that kickUserOut
                // accepts logs the user out, but only when both session and db are set. Either
                // way, no battles are read.
                if (Helper.kickUserOut(currentStatus!!)) {
                    if (currentStatus == "3") {
                        activity.startActivity(Intent(activity, DeleteAccountActivity::class.java))
                        activity.finish()
                    } else {
                        if (activity.session != null && activity.db != null)
                            Helper.logoutUser(activity.session!!, activity.db!!, activity, AppController.context)
                    }
                    return
                }

                activity.session!!.setUserImg(cur_user.getString("avatar_link"))

                // get the battles array node
                val battlesArray = json.getJSONArray("battles")
                for (i in 0 until battlesArray.length()) {
                    val cur_battle = battlesArray.getJSONObject(i)

                    var avatarLink = cur_battle.getString("avatarLink")
                    // A non-empty file name becomes a full path. For example, userId 42,
                    // userUniqueId ab and avatarLink p.jpg give URL_PATH_USER + 42_ab/42_p.jpg. An
                    // empty name stays empty.
                    if (avatarLink != "") {
                        avatarLink =
                                AppConfig.URL_PATH_USER + cur_battle.getInt("userId") + "_" +
                                        cur_battle.getString("userUniqueId") + "/" +
                                        cur_battle.getInt("userId") + "_" + avatarLink
                    }

                    // A currentUserPick of 1 or 2 is kept as the pick, with userHasPicked set to
                    // 1. Any other value gives pick 0 and userHasPicked 0.
                    var userPickValue = "0"
                    var userHasPicked = 0
                    if (cur_battle.getString("currentUserPick") == "1") {
                        userPickValue = "1"
                        userHasPicked = 1
                    }
                    if (cur_battle.getString("currentUserPick") == "2") {
                        userPickValue = "2"
                        userHasPicked = 1
                    }

                    // Each side's percentage comes from that side's vote count against the total
                    // votes_count.
                    val od1Formatted =
                            Helper.getPercentageValues(cur_battle.getString("vote_sideone_count"),
                                    cur_battle.getString("votes_count"))

                    val od2Formatted =
                            Helper.getPercentageValues(cur_battle.getString("vote_sidetwo_count"),
                                    cur_battle.getString("votes_count"))

                    val currentUserResultValue = cur_battle.getString("pickValue")

                    val isBattFav: Boolean = cur_battle.getInt("favorite") == 1

                    // The country code maps to a flag file name; for example, FR becomes fr.png.
                    val battleCountryValue =
                            (cur_battle.getString("cnt_code").lowercase() + ".png")

                    // Arguments are positional, so their order must match the Battle constructor.
                    // A missing key in any entry throws and stops the loop, which leaves the
                    // earlier battles in the list without an adapter refresh.
                    val battle = Battle(
                            cur_battle.getInt("battleId"),
                            cur_battle.getString("battleUid"),
                            cur_battle.getInt("userId"),
                            cur_battle.getString("userUniqueId"),
                            cur_battle.getString("first_name") + " " + cur_battle.getString("last_name"),
                            avatarLink,
                            cur_battle.getString("title"),
                            battleCountryValue,
                            cur_battle.getString("creation_date"),
                            cur_battle.getString("date_after_extend"),
                            cur_battle.getString("end_date"),
                            cur_battle.getString("first_statement"),  // first Statement
                            cur_battle.getString("second_statement"), // second Statement
                            cur_battle.getString("first_image"),  // first image
                            cur_battle.getString("second_image"), // second image
                            cur_battle.getInt("votes_count"),
                            cur_battle.getInt("replies_count"),
                            isBattFav,
                            cur_battle.getInt("status"),
                            cur_battle.getString("topicName"),
                            cur_battle.getString("topicImg"),
                            cur_battle.getString("topicId"),
                            userPickValue,
                            userHasPicked,
                            od1Formatted,
                            od2Formatted,
                            cur_battle.getString("vote_sideone_count"),
                            cur_battle.getString("vote_sidetwo_count"),
                            cur_battle.getString("battles_permission_id"),
                            cur_battle.getString("perm_name"),
                            cur_battle.getString("type"),
                            currentUserResultValue,
                            cur_battle.getString("lifeTime")
                    )
                    // adding each battle info to the battle list
                    activity.battleList!!.add(battle)
                }
            } else {
                // log the user out if the status just sent requires it, otherwise report that no battles were loaded
                if (Helper.kickUserOut(currentStatus)) {
                    // Here logout needs only db to be non-null. session is forced with !!, so a
                    // null session throws NullPointerException, which the JSONException catch does
                    // not handle.
                    if (activity.db != null) {
                        Helper.logoutUser(activity.session!!, activity.db!!, activity, AppController.context)
                    }
                } else {
                    Helper.showToast(
                            activity.applicationContext,
                            activity.resources.getString(R.string.lbl_no_battles_load),
                            Toast.LENGTH_LONG
                    )
                }
            }

            // Runs for both success and error payloads, after every battle is appended, so the
            // adapter sees the whole page at once.
            activity.updateEmptyActivityLayout()
            activity.battleAdapter!!.notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("MainActivity", "sqlite  error : " + e.message)
        }
    }
}
