/*
 * Volley string request for the remove_my_battle action. Its form fields identify the battle, its
 * owner, a second battle uid, the topic and the user unique id.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import java.util.HashMap

class RemoveMyBattleRequest(private val battleId: Int,
                            private val battleOwner: String,
                            private val battleUid: Int,
                            private val topicId: String,
                            private val userUniqueId: String,
                            private val context: Context,
                            private val callback: VolleyCallback,
                            method: Int,
                            url: String,
                            listener: Response.Listener<String>,
                            errorListener: Response.ErrorListener
                            ) : StringRequest(method, url, listener, errorListener) {

    /**
     * Integer ids become strings because the map holds only strings; for example, battleId 42 is
     * sent as bid=42. The key spellings mix snake_case and camelCase and are sent exactly as
     * written.
     */
    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["post_type"] = "remove_my_battle"
        params["bid"] = battleId.toString()
        params["battle_owner_id"] = battleOwner
        params["battleUid"] = battleUid.toString()
        params["topicId"] = topicId
        params["user_unique_id"] = userUniqueId
        return params
    }
}
