// Stand-in for the OneSignal push SDK, which no registry serves here: no push service is contacted.
// postNotification() records every notification the app sends (sentNotifications), and openNotification()
// lets a test open a recorded one through the handler the app registered, as a tap on the notification would.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Collections
import java.util.UUID

object OneSignal {

    fun interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult)
    }

    interface PostNotificationResponseHandler {
        fun onSuccess(response: JSONObject?)
        fun onFailure(response: JSONObject?)
    }

    @Volatile
    var appContext: Context? = null
        private set

    @Volatile
    var appId: String? = null
        private set

    /** What the app last passed to disablePush. */
    @Volatile
    var isPushDisabled: Boolean = false
        private set

    private var openedHandler: OSNotificationOpenedHandler? = null

    private val sent = Collections.synchronizedList(ArrayList<JSONObject>())

    /** Test hook: every notification the app sent through postNotification, oldest first (copies). */
    val sentNotifications: List<JSONObject>
        get() = synchronized(sent) { sent.map { JSONObject(it.toString()) } }

    @JvmStatic
    fun initWithContext(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun setAppId(newAppId: String) {
        appId = newAppId
    }

    @JvmStatic
    fun disablePush(disable: Boolean) {
        isPushDisabled = disable
    }

    @JvmStatic
    fun logoutEmail() {
    }

    @JvmStatic
    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler?) {
        openedHandler = handler
    }

    /**
     * Records [json] (the create-notification body: include_external_user_ids, headings, contents, data, ...)
     * and answers [handler] on the main looper with {"id": ..., "recipients": n}.
     */
    @JvmStatic
    fun postNotification(json: JSONObject, handler: PostNotificationResponseHandler?) {
        val id = UUID.randomUUID().toString()
        val copy = JSONObject(json.toString()).put("id", id)
        sent.add(copy)
        val recipients = json.optJSONArray("include_external_user_ids")?.length() ?: 0
        val response = JSONObject().put("id", id).put("recipients", recipients)
        if (handler != null) Handler(Looper.getMainLooper()).post { handler.onSuccess(response) }
    }

    /** Test hook: opens the [index]-th recorded notification through the registered opened-handler. */
    @JvmStatic
    fun openNotification(index: Int) {
        openNotification(synchronized(sent) { sent[index] })
    }

    /** Test hook: opens a notification with this create-notification body through the registered opened-handler. */
    @JvmStatic
    fun openNotification(json: JSONObject) {
        val notification = OSNotification(
            json.optString("id", UUID.randomUUID().toString()),
            json.optJSONObject("headings")?.optString("en"),
            json.optJSONObject("contents")?.optString("en"),
            json.optJSONObject("data")
        )
        openedHandler?.notificationOpened(OSNotificationOpenedResult(notification))
    }

    /** Test hook: forgets the recorded notifications, the handler and the settings. */
    @JvmStatic
    fun resetForTesting() {
        sent.clear()
        openedHandler = null
        appContext = null
        appId = null
        isPushDisabled = false
    }
}
