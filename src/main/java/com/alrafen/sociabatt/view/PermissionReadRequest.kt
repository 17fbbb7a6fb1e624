/*
 * Volley string request for the permission list. getParams sends one form field, post_type set to
 * read_permission, and the method, URL and both listeners go straight to StringRequest.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap

class PermissionReadRequest(private val permissions: NewBattleEditActivity.getAllPermissions, method: Int, url: String,
                            listener: Response.Listener<String>,
                            errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        //Permissions posting param
        params["post_type"] = "read_permission"
        return params
    }
}
