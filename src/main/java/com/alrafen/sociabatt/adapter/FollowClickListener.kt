package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Follow button of a follower/following row: follows the listed user, cancels a pending request
 * or unfollows, then shows the state the server answers.
 */
internal class FollowClickListener(private val holder: FollowAdapter.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        // The tag holds the index into filterItem, set when the row was bound.
        val pos = v.tag as Int
        val user = holder.adapter.filterItem[pos]
        // "1" following -> 0 unfollow, "2" requested -> 2 cancel the request, otherwise 1 follow.
        val friendStatus = when (user.isFollowing) {
            "1" -> "0"
            "2" -> "2"
            else -> "1"
        }
        VolleyHelper.followRequest(holder.adapter.mContext, holder.adapter.session.userId.toString(),
                user.id.toString(), friendStatus, object : VolleyCallback {
            override fun onSuccess(result: String) {
                try {
                    val obj = JSONObject(result)
                    if (!obj.getBoolean("error")) {
                        val case = obj.getJSONObject("user").getString("case")
                        when (case) {
                            "followed" -> user.isFollowing = "1"
                            "requested" -> user.isFollowing = "2"
                            "unfollowed", "unrequested" -> user.isFollowing = ""
                        }
                        // Row i of filterItem sits at adapter position i + 1, below the search header.
                        holder.adapter.notifyItemChanged(pos + 1)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }
}
