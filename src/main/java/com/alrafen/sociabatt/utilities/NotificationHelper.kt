package com.alrafen.sociabatt.utilities

import android.util.Log
import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends pushes to other users through OneSignal, addressed by their app user ids (OneSignal
 * external user ids).
 */
object NotificationHelper {

    private val TAG = NotificationHelper::class.java.simpleName

    /**
     * @param userIds comma-separated user ids of the receivers
     * @param title the heading, usually the app name
     * @param message the text shown
     * @param type the kind of push (vote, reply, chat, follow, ...), used as the Android group
     * @param tag pushes with the same tag replace each other on the device
     * @param imageUrl the sender's avatar, shown as the large icon
     * @param extraData JSON members without the outer braces, e.g. "activity": "comment","itemId": "5";
     * they become the push's data, read back by NotificationOpenedHandler
     * @param isPush the receiver's push setting (is_push); only 1 sends
     */
    fun sendPushNotification(
        userIds: String,
        title: String,
        message: String,
        type: String,
        tag: String,
        imageUrl: String,
        extraData: String,
        isPush: Int
    ) {
        if (isPush != 1) {
            return
        }
        val ids = JSONArray()
        for (id in userIds.split(",")) {
            if (id.trim().isNotEmpty()) {
                ids.put(id.trim())
            }
        }
        if (ids.length() == 0) {
            return
        }
        try {
            val notification = JSONObject()
            notification.put("include_external_user_ids", ids)
            notification.put("headings", JSONObject().put("en", title))
            notification.put("contents", JSONObject().put("en", message))
            notification.put("data", JSONObject("{$extraData}"))
            notification.put("large_icon", imageUrl)
            notification.put("android_group", type)
            notification.put("collapse_id", tag)
            OneSignal.postNotification(notification, object : OneSignal.PostNotificationResponseHandler {
                override fun onSuccess(response: JSONObject?) {
                    Log.i(TAG, "postNotification success: $response")
                }

                override fun onFailure(response: JSONObject?) {
                    Log.e(TAG, "postNotification failure: $response")
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
