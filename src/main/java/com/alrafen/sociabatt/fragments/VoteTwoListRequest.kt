/*
 * Sends the POST form for one page of side-two votes of a battle. The fields are read from the
 * fragment when Volley asks for the body, not when the request is built.
 */
package com.alrafen.sociabatt.fragments

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class VoteTwoListRequest(
        private val fragment: VoteTwoListFragment, private val page: Int, method: Int,
        url: String?, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) :
        StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String?> {
        val params: MutableMap<String, String?> = HashMap()
        params["post_type"] = "read_votes_list"
        params["battle_id"] = fragment.battleId
        params["vote_side"] = "2"
        // Throws if the fragment's session is null.
        params["current_user_id"] = fragment.session!!.userId.toString()
        params["page"] = page.toString()
        return params
    }
}
