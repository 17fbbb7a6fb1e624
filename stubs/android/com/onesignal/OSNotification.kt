// Stand-in for the OneSignal notification (the SDK is not served here): id, title, body and the custom
// "data" object (additionalData) of a notification sent through the OneSignal stand-in.
package com.onesignal

import org.json.JSONObject

class OSNotification(
    val notificationId: String,
    val title: String?,
    val body: String?,
    val additionalData: JSONObject?
)
