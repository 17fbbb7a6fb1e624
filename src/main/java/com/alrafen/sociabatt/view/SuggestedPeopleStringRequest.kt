package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * Request based on StringRequest, for sending the suggested people parameters to the API, then receiving a string.
 */
open class SuggestedPeopleStringRequest(
    private val activity: UserProfileActivity,
    private val page: Int,
    private val isRefresh: Boolean,
    method: Int, url: String?, listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener?
) :
        StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["post_type"] = "read_suggested_people"
        // Throws NullPointerException if the activity's session is null when Volley builds the
        // body.
        params["currentUid"] = activity.session!!.userId.toString()
        params["userIdProfile"] = activity.uid.toString()
        // The page number is sent as decimal text, and isRefresh is not among the parameters.
        params["page"] = page.toString()
        return params
    }


}
