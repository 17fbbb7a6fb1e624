/*
 * Volley request asking the server for users whose names match tagName, sent with the current
 * session's user id.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoadUsersRequest(private val activity: NewSingleBattleActivity, private val tagName:String, private val position:Int, method: Int, url: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) :
    StringRequest(method, url, listener, errorListener)
{
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["user_tag_name"] = tagName
        params["post_type"] = "get_user_mentions"

        // session!! throws NullPointerException when Volley builds the body if the activity has no
        // session.
        params["user_id"] = activity.session!!.getUserId().toString()
        return params
    }
}
