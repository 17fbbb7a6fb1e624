/*
 * Handles the server's reply to a notification-toggle request. On success it reads the user's
 * notification case, shows an on or off toast and then hands the raw response to the
 * VolleyCallback. If the error flag is true, it shows a generic error toast instead. Malformed
 * JSON is only printed, so the callback runs only on a parsed, successful reply.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.widget.Toast

import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

class UserNotificationListener(private val mContext: Context, private val callback: VolleyCallback) : Response.Listener<String> {
    override fun onResponse(response: String) {
        try {
            val jObj = JSONObject(response)
            // getBoolean throws JSONException if "error" is missing or isn't boolean, which ends
            // in the catch below.
            val error = jObj.getBoolean("error")
            if (!error) {

                // user info
                val user = jObj.getJSONObject("user")
                val getNotificationCase = user.getString("user_notification_case")

                // Only the exact string "on" counts as on; "ON", "" or any other value shows the
                // off message.
                if (getNotificationCase == "on") Helper.showToast(mContext, mContext.resources.getString(R.string.msg_notification_on), Toast.LENGTH_LONG)
                else Helper.showToast(mContext, mContext.resources.getString(R.string.msg_notification_off), Toast.LENGTH_LONG)

                callback.onSuccess(response)

            } else {
                Helper.showToast(mContext, mContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
