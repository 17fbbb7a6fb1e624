/*
 * Builds a Volley string request that sends a post type key and a user id as form parameters and
 * hands the reply string to the given listener.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.adapter.BadgesProfileAdapter

/**
 * Request based on StringRequest, for sending the badges parameters to the API, then receiving a string.
 */
open class BadgesStringRequest(
    private val activity: UserProfileActivity,
    private val readKey: String,
    private val uid: String,
    private val badges: List<*>,
    private val badgesListAdapter: BadgesProfileAdapter,

    method: Int, url: String?, listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener?
) :
        StringRequest(method, url, listener, errorListener) {

    /**
     * Volley reads this map to build the form body of POST or PUT requests; it holds exactly two
     * entries.
     */
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["post_type"] = readKey
        params["uid"] = uid
        return params
    }
}
