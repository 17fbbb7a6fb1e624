/*
 * Builds the form body for a Volley string request that sets the notification state between the
 * current user and a follower. Volley calls getParams when it encodes the POST body, and the
 * listener and error listener given to the constructor handle the reply.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import java.util.HashMap

class UserNotificationRequest(private val volleyHelper: VolleyHelper,
                              private val currentUserId: String,
                              private val followerId: String,
                              private val isBlocked: Boolean,
                              private val isNotify: String,
                              private val mContext: Context,
                              private val callback: VolleyCallback,
                              method: Int,
                              url: String?,
                              listener: Response.Listener<String>?,
                              errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        // A fresh map on each call, so repeated encodings don't share state.
        val params: MutableMap<String, String> = HashMap()

        params["uid"] = currentUserId
        params["follower_id"] = followerId
        params["post_type"] = "set_turn_notification"

        // The boolean maps to text: true sends "0" and false sends "1". Exactly one of these two
        // lines assigns status.
        if (isBlocked) params["status"] = "0"
        if (!isBlocked) params["status"] = "1"

        // isNotify is sent exactly as given, with no check of its value.
        params["is_notify"] = isNotify
        return params
    }

}
