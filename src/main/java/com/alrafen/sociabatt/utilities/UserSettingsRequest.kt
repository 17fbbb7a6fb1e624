/*
 * Builds the form body for a request that stores one named user setting with its value. The
 * current user's id comes from the SessionManager, and the given listeners handle the reply.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class UserSettingsRequest(private val session: SessionManager,
                          private val settingValue: String,
                            private val settingName: String,
                          private val mContext: Context,
                          method: Int,
                          url: String?,
                          listener: Response.Listener<String>?,
                          errorListener: Response.ErrorListener?) : StringRequest(method, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()

        params["post_type"] = "set_user_settings"
        // The session is read when Volley calls getParams rather than when the request is built,
        // so the id is the one held at send time.
        params["current_user_id"] = session.userId.toString()
        // Both the setting name and its value are passed through unchanged; this class never
        // checks them.
        params["setting_value"] = settingValue
        params["setting_name"] = settingName


        return params
    }
}
