package com.alrafen.sociabatt.utilities

import android.content.Context
import com.onesignal.OSNotificationOpenedResult
import com.alrafen.sociabatt.app.AppConfig
import org.json.JSONObject

/**
 * Opens the item a tapped push points to. The push data holds the members that
 * NotificationHelper.sendPushNotification callers put in it: "activity" (the notification type),
 * "itemId", and for replies and mentions also "activityId", "itemUid", "itemOwnerName",
 * "itemUidTemp" and "itemName".
 */
object NotificationOpenedHandler {

    fun notificationsResults(result: OSNotificationOpenedResult, context: Context) {
        val data: JSONObject = result.notification.additionalData ?: return
        val activityType = data.optString("activity", "")
        // A push always stands for one item, so it opens like a single (ungrouped) notification.
        Helper.gotoNotificationItem(
            context,
            optValue(data, "itemId"),
            optValue(data, "activityId"),
            activityType,
            data.optString("itemName", ""),
            "",
            optValue(data, "itemUid"),
            optValue(data, "itemOwnerName"),
            optValue(data, "itemUidTemp")?.toIntOrNull(),
            "push",
            AppConfig.NOTIFICATIONS_GROUP_COUT
        )
    }

    /**
     * Null when the member is absent.
     */
    private fun optValue(data: JSONObject, key: String): String? {
        return if (data.has(key) && !data.isNull(key)) data.optString(key) else null
    }
}
