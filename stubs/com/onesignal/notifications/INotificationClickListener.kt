// Stand-in for the OneSignal push SDK's notification click types, as the app's click listener uses them.
package com.onesignal.notifications

import org.json.JSONObject

interface INotification {
    val additionalData: JSONObject?
    val launchURL: String?
}

/**
 * OneSignal's click event also carries a click result, while this stub has only the notification.
 */
interface INotificationClickEvent {
    val notification: INotification
}

interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}
