// Stand-in for the OneSignal opened-notification result (the SDK is not served here): what the handler given
// to OneSignal.setNotificationOpenedHandler receives when a recorded notification is opened.
package com.onesignal

class OSNotificationOpenedResult(val notification: OSNotification)
