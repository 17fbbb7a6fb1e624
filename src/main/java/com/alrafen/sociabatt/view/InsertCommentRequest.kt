/*
 * Volley string request that posts a battle comment or reply. Volley calls getParams when it
 * builds the body, so every field reflects the activity's battle, reply target, input text and
 * mentions at send time. A parentId of 0 marks a top-level comment.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.model.Battle
import kotlin.jvm.internal.Ref

class InsertCommentRequest(private val activity: NewSingleBattleActivity, private val replyInput:String, private val userMentionIdList: ArrayList<String>, method: Int, url: String?, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) :
    StringRequest(method, url, listener, errorListener)
{
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["post_type"]  = "create_battle_reply"

        // If getBattle() returns null, toString() sends the text "null" for this and the other
        // battle fields.
        params["bid"]            = activity.getBattle()?.battleId.toString()
        params["uid"]            = activity.session!!.getUserId().toString()
        params["comment"]        = activity.replyToInput?.text.toString()
        params["battleUid"]      = activity.getBattle()?.userId.toString()
        params["battleTitle"]    = activity.getBattle()?.let { Battle.getName(it) }.toString()
        params["parentId"]       = activity.commentParentId.toString()
        params["replyToUserId"]  = activity.replyToUserId.toString()
        params["battleOwnerName"]= activity.getBattle()?.username.toString()
        params["mentionUserId"]  = activity.getUserMentionCommaList().toString()

        return params
    }
}
