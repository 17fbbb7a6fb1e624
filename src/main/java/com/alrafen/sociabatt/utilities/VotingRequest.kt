/*
 * Builds the form body for a vote request that sets or unsets a vote on a battle. Every value goes
 * out as a string: the user and battle identifiers, the title, vote number and mode are copied
 * from the constructor unchanged, and the Int flag is converted to text.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import java.util.HashMap

//Vote Request
class VotingRequest(private val currentUserId: String,
                    private val battleId: String,
                    private val battleUserId: String,
                    private val battleTitle: String,
                    private val voteNumber: String,
                    private val typeMode: String,
                    private val isVoted: Int,
                    private val callback: VolleyCallback,
                    private val mContext: Context,
                    method: Int,
                    url: String?,
                    listener: Response.Listener<String>?,
                    errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {

        // A new map is built on each call, so the body always reflects the constructor values.
        val params: MutableMap<String, String> = HashMap()

        params["post_type"] = "set_unset_vote"
        params["uid"] = currentUserId
        params["battle_id"] = battleId
        params["battle_user_id"] = battleUserId
        params["battle_title"] = battleTitle
        params["vote_number"] = voteNumber
        params["mode_type"] = typeMode
        // The Int is converted to its decimal text, so 0 becomes "0" and 1 becomes "1".
        params["isVoted"] = "$isVoted"

        return params
    }

}
