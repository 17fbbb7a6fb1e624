package com.alrafen.sociabatt.view

import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

/**
 * Callback for knowing the notification case of a profile.
 */
class NotificationCaseCallback
constructor(
        /**
         * The variable [reportOptions] refers to the report options corresponding to this notification case.
         */
        private val reportOptions: ProfileOptionsListener) : VolleyCallback {

    override fun onSuccess(result: String) {
        // There is no check on an error flag. A missing "user" object throws JSONException, which
        // is printed and leaves isNotify unchanged.
        try {
            val obj = JSONObject(result)
            val user = obj.getJSONObject("user")
            // Only the exact string "off" gives 0. Any other value, including an empty string,
            // gives 1.
            reportOptions.activity.isNotify = if (user.getString("user_notification_case") == "off") 0 else 1
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
