/*
 * Volley string request whose form parameters carry the remove_followers action with the current
 * user id, the follower id and the status. Volley reads getParams when it builds the body for a
 * method that sends one.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import java.util.HashMap

class RemoveFollowersRequest(private val currentUserId: String,
                             private val followerId: String,
                             private val friendStatus: String,
                             private val context: Context,
                             private val callback: VolleyCallback,
                             method: Int, url: String,
                             listener: Response.Listener<String>?,
                             errorListener: Response.ErrorListener?
                             ) : StringRequest(method, url, listener, errorListener) {


    /**
     * A new map is built on each call. Volley encodes the entries as form fields, so each key must
     * match what the server expects.
     */
    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["post_type"] = "remove_followers"
        params["uid"] = currentUserId
        params["follower_id"] = followerId
        params["status"] = friendStatus
        return params
    }

}
