/*
 * Volley string request posting the set_unset_following form with the user id, follower id and
 * status strings, sent unchanged from the caller.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

class FollowRequestStringRequest(private val currentUserId: String, private val followerId: String, private val friendStatus: String, private val context: Context, private val callback: VolleyCallback, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // Posting parameters to url
        params.put("post_type", "set_unset_following")
        // No value is checked or converted here, and Volley reads these pairs only when it builds
        // a POST or PUT body.
        params.put("uid", currentUserId)
        params.put("follower_id", followerId)
        params.put("status", friendStatus)

        return params
    }

}
