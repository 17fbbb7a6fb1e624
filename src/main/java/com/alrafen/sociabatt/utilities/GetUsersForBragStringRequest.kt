/*
 * Volley string request posting the set_brag_to_users form, which carries the current user, the
 * battle's id and type, and the brag case.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle

class GetUsersForBragStringRequest(private val session: SessionManager?, private val battle: Battle, private val bragCase: String, private val context: Context, private val message: String, private val callback: VolleyCallback, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()

        params.put("post_type", "set_brag_to_users")
        // session!! throws NullPointerException when the request was built without a session, at
        // the moment Volley asks for the parameters.
        params.put("current_user_id", session!!.userId.toString())
        params.put("battle_id", battle.battleId.toString())
        // The ids and type are sent as their toString text, and bragCase is passed unchanged.
        params.put("battle_type", battle.type.toString())
        params.put("brag_case", bragCase)

        return params
    }
}
