// Stand-in for the OneSignal push SDK: no push service or OneSignal server can be had here, so
// this keeps the SDK's state on the device, with only the members that the app calls.
package com.onesignal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickListener
import java.util.UUID

object OneSignal {
    private var context: Context? = null
    var appId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.context = context
        this.appId = appId
        // The device's push subscription is made once and kept from then on.
        if (User.pushSubscription.id == null) User.pushSubscription.id = UUID.randomUUID().toString()
    }

    fun login(externalId: String) {
        User.externalId = externalId
    }

    fun logout() {
        User.externalId = null
    }

    object Debug {
        var logLevel: LogLevel? = null
    }

    object Notifications {
        /**
         * This list is public in this stub so that tests can invoke the listeners. OneSignal keeps
         * its click listeners private and calls them itself when a notification is tapped, which
         * this stub never does.
         */
        val clickListeners = mutableListOf<INotificationClickListener>()

        /** Whether the app holds Android's notification permission now. */
        val permission: Boolean
            get() = context?.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

        /** Answers as the system dialog would: with the permission the user has given. */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = permission

        fun addClickListener(listener: INotificationClickListener) {
            clickListeners += listener
        }
    }

    object User {
        var externalId: String? = null
            internal set

        val pushSubscription = PushSubscription()
    }

    class PushSubscription internal constructor() {
        var id: String? = null
            internal set
        val optedIn: Boolean
            get() = id != null && Notifications.permission
    }
}
