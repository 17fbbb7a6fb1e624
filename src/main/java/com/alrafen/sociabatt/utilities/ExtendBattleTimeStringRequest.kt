/*
 * Volley string request whose form parameters ask the server to extend a battle's time. Volley
 * reads getParams when it builds the body of a POST or PUT request.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle

class ExtendBattleTimeStringRequest(private val battle: Battle, private val extendTime: String, private val session: SessionManager, private val context: Context, val callback: VolleyCallback, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // Posting parameters to url
        params.put("post_type", "extend_battle_time")
        // The battle's cleaned creation date is sent alongside its id, and numeric ids go as
        // decimal text, while extendTime is passed exactly as the caller gave it.
        params.put("create_date", battle.cleanCreatedDate)
        params.put("bid", battle.battleId.toString())
        params.put("extend_time", extendTime)
        params.put("current_user_id", session.userId.toString())

        return params
    }
}
