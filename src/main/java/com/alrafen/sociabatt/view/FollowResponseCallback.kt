/*
 * Parses the JSON reply to a follow request sent by FollowClickListener and updates the profile
 * screen through that listener's activity with the returned case. It then calls NotificationHelper
 * with the follower id, the push flag, and the current session's name and image path. JSON parsing
 * failures are only printed.
 */
package com.alrafen.sociabatt.view

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.NotificationHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles follow request response from the API.
 * Parses the response then update UI based on the
 * follow action performed and sends a push notification.
 */
class FollowResponseCallback(private val clickListener: FollowClickListener) : VolleyCallback {

    override fun onSuccess(result: String) {

        val appName = clickListener.activity.getString(R.string.app_name)
        try {
            val obj = JSONObject(result)
            // Only a false error flag leads to the UI update and the notification; getBoolean
            // throws JSONException when the key is missing, which the catch below handles.
            if (!obj.getBoolean("error")) {
                val user = obj.getJSONObject("user")
                clickListener.activity.updateUIOnFollow(user.getString("case"))

                /*** Send a follow push notification ***/
                val followerId = user.getString("follower_id")
                val isNotificationPush = user.getInt("is_push")

                val toUId = clickListener.activity.session!!.userId.toString()
                val followCustomNotification = (clickListener.activity.session!!.fullName + " "
                        + clickListener.activity.applicationContext.resources.getString(R.string.lbl_request_to_follow))
                // Builds a bare fragment of JSON members, with no outer braces, that names the
                // requested activity and puts the current user's id as itemId.
                val followNotificationGoTo = ("\"activity\": \"requested\",\"itemId\": \"" + toUId + "\"")

                NotificationHelper.sendPushNotification(followerId, appName, followCustomNotification,
                        "follow","follow" + clickListener.activity.session!!.fullName, AppConfig.URL_PATH_USER +
                        clickListener.activity.session!!.userId.toString() + "_" + clickListener.activity.session!!.userUid + "/" +
                        clickListener.activity.session!!.userId.toString() + "_" + clickListener.activity.session!!.userImg,
                        followNotificationGoTo, isNotificationPush)

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
