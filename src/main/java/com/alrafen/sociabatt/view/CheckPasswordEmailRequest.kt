/*
 * Builds a Volley string request that asks the server to check the entered email together with a
 * password. The user id and email are read from the activity behind the submit listener at the
 * moment Volley asks for parameters.
 */
package com.alrafen.sociabatt.view

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class CheckPasswordEmailRequest(private val clickListener: SubmitProfileFormListener,
                                private val password: String,
                                method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("uid", clickListener.activity.session!!.getUserId().toString())
            put("profile_email", clickListener.activity.etEmail?.text.toString())
            put("post_type", "check_password_email")
            put("password", password)
        }
    }
}
