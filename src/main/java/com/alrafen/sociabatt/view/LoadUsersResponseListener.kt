/*
 * Handles the mention-search reply by parsing the JSON. When error is false and nameTags is
 * non-empty, it builds four parallel lists of ids, full names, usernames and avatar URLs, all
 * indexed alike. It then fills the activity's mention list with a MentionListAdapter over those
 * lists and makes the list visible. The stored position is passed on through
 * MentionItemClickListener, which uses it as the start of the text replaced when a user is picked.
 */
package com.alrafen.sociabatt.view

import android.util.Log
import android.view.View
import com.android.volley.Response
import com.alrafen.sociabatt.adapter.MentionListAdapter
import com.alrafen.sociabatt.app.AppConfig
import org.json.JSONException
import org.json.JSONObject

internal class LoadUsersResponseListener(val activity: NewSingleBattleActivity, val position:Int): Response.Listener<String> {
    override fun onResponse(response: String?) {
        try {
            Log.i("tagconvertstr", "[$response]")
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")

            // Check for error node in json
            if (!error) {
                val nameTags = jObj.getJSONArray("nameTags")
                val length = nameTags.length()

                var userIds         = ArrayList<String>()
                var userFullNames   = ArrayList<String>()
                var usernames       = ArrayList<String>()
                var userAvatars     = ArrayList<String>()

                // An empty nameTags array leaves the mention list's adapter and visibility as they
                // were.
                if (length>0) {
                    for (i in 0 until length) {
                        val jsonObject = nameTags.getJSONObject(i)
                        userFullNames .add(jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"))
                        usernames     . add(jsonObject.getString("username"))
                        userIds       .add(jsonObject.getString("id"))
                        // Avatar URL example: id "7", uid "3" and avatar_link "a.png" give
                        // URL_PATH_USER + "7_3/7_a.png".
                        userAvatars   . add(
                            AppConfig.URL_PATH_USER + jsonObject.getString("id") + "_" +
                                    jsonObject.getString("uid") + "/" +
                                    jsonObject.getString("id") + "_" +
                                    jsonObject.getString("avatar_link")
                        )

                    }
                    val mentionListAdapter = MentionListAdapter(activity, userIds, userFullNames, usernames, userAvatars)
                    activity.getMentionListView()?.adapter = mentionListAdapter
                    activity.getMentionListView()?.visibility = View.VISIBLE

                    activity.getMentionListView()?.onItemClickListener =
                        MentionItemClickListener(this@LoadUsersResponseListener, mentionListAdapter)

                }
            }
        } catch (e: JSONException) {
            // A missing key in any entry throws, so no adapter is set, even for entries already
            // parsed.
            e.printStackTrace()
        }
    }
}
