/*
 * Volley string request posting the remove_comment_battle form with the comment id, the is_parent
 * flag and the battle id, each sent as the string the caller passed.
 */
package com.alrafen.sociabatt.utilities

import android.app.ProgressDialog
import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

class RemoveCommentStringRequest(private val commentId: String, private val isParent: String, private val battleId: String, private val progressDialog: ProgressDialog, private val context: Context, private val callback: VolleyCallback, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
    /**
     * Volley calls getParams when it builds the body of a POST or PUT request, and it encodes
     * these pairs as a form.
     */
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // Posting parameters to url
        params.put("post_type", "remove_comment_battle")
        params.put("comment_id", commentId)
        // isParent is a String, so the caller decides its text form.
        params.put("is_parent", isParent)
        params.put("battle_id", battleId)

        return params
    }
}
