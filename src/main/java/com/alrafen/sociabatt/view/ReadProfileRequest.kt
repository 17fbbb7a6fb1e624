/*
 * Volley string request that reads a profile, sending the uid, a fixed post_type of read_profile
 * and the session user's id as form parameters.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class ReadProfileRequest(private val activity: UserProfileActivity, private val id: String?,
                         method: Int, url: String, listener: Response.Listener<String>,
                         errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["uid"] = id
        params["post_type"] = "read_profile"
        // session!! throws if no session is set when Volley builds the body; a null id goes into
        // the map unchanged.
        val session = activity.session!!
        params["currentUid"] = session.userId.toString()

        return params
    }
}
