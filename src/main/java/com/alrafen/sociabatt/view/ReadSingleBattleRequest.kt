/*
 * Volley request for one page of a battle's top-level comments (parent_id fixed at "0"), sent with
 * the session user id and the page number.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class ReadSingleBattleRequest(private val activity: NewSingleBattleActivity, private val battleId: String?, private val page:Int, private val isLoadMore:Boolean, method: Int, url: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) :
    StringRequest(method, url, listener, errorListener)
{
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["uid"]       = activity.session!!.getUserId().toString()
        // battleId!! throws NullPointerException when Volley builds the body if no battle id was
        // given.
        params["battle_id"] = battleId!!
        params["parent_id"] = "0"
        params["post_type"] = "read_single_battle"
        params["page"]      = page.toString()
        return params
    }
}
