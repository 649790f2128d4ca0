package com.example

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * CognirraApp.kt
 *
 * Application-level initialisation for the Android WebView wrapper.
 *
 * The native OneSignal Android SDK is initialised here in
 * Application.onCreate() and a notification click listener is registered.
 *
 * ─── Static notification event bus ───────────────────────────────────────────
 * When a notification is tapped, the listener resolves the target URL, posts
 * it into a static [SharedFlow] ([notificationUrlEvents]) and also starts
 * MainActivity with the URL as the "target_url" extra and as the Intent data.
 */
class CognirraApp : Application() {

    companion object {
        const val TAG = "CognirraApp"

        /** OneSignal App ID. */
        const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

        /** Base URL of the web application. */
        const val BASE_URL = "https://app.example"

        /**
         * Static bus for notification deep-link URLs.
         * The OneSignal click listener emits here.
         */
        private val _notificationUrlEvents = MutableSharedFlow<String>(extraBufferCapacity = 5)
        /**
         * Replay is zero, so a URL emitted while nothing is collecting is not kept and a later
         * collector never sees it. That is why the click handler also passes the URL in the launch
         * Intent.
         */
        val notificationUrlEvents: SharedFlow<String> = _notificationUrlEvents.asSharedFlow()

        /**
         * Called by the OneSignal click listener to deliver a resolved URL
         * to whoever is collecting [notificationUrlEvents].
         */
        fun postNotificationUrl(url: String) {
            // tryEmit never suspends. With slow collectors, up to 5 URLs wait in the buffer and
            // any more are dropped, and the Boolean result is ignored.
            _notificationUrlEvents.tryEmit(url)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // ── 1. Set the OneSignal log level ─────────────────────────────────
        OneSignal.Debug.logLevel = LogLevel.WARN

        // ── 2. Initialise the OneSignal Android SDK ─────────────────────────
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID)

        // ── 3. Register notification CLICK handler ──────────────────────────
        //
        // This fires when the user taps a notification banner in the system
        // tray.
        //
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                try {
                    val notification = event.notification

                    // ── Extract the target URL from the notification payload ──
                    //
                    // Priority order:
                    //  1. additionalData.url
                    //  2. additionalData.page
                    //  3. additionalData.targetUrl
                    //  4. additionalData.route
                    //  5. launchURL (OneSignal's own "Open URL" field)
                    //
                    // Only the first present, non-null key is used; a blank value counts as none.
                    //
                    var targetUrl: String? = null

                    notification.additionalData?.let { data ->
                        for (key in listOf("url", "page", "targetUrl", "route")) {
                            // A key holding JSON null is skipped and the next key is tried. A key
                            // holding a blank string ends the search with no URL, so later keys
                            // are never checked and only launchURL remains.
                            if (data.has(key) && !data.isNull(key)) {
                                // optString turns non-string values, such as numbers, into their
                                // text form.
                                targetUrl = data.optString(key, "").takeIf { it.isNotBlank() }
                                break
                            }
                        }
                    }

                    // Fall back to OneSignal's built-in launch URL field
                    if (targetUrl.isNullOrBlank()) {
                        // launchURL may itself be null, in which case nothing is opened.
                        targetUrl = notification.launchURL
                    }

                    // Nothing to open if no URL was specified in the payload
                    if (!targetUrl.isNullOrBlank()) {
                        // ── Resolve to a full absolute URL ──────────────────────
                        val resolvedUrl = resolveUrl(targetUrl)
                        Log.d(TAG, "Notification tapped. Opening inside WebView: $resolvedUrl")

                        // 1. Emit to static flow
                        postNotificationUrl(resolvedUrl)

                        // 2. Launch MainActivity directly with the target URL
                        val intent = Intent(this@CognirraApp, MainActivity::class.java).apply {
                            // NEW_TASK is required because this starts an Activity from the
                            // Application context. CLEAR_TOP with SINGLE_TOP lets an existing
                            // MainActivity on top receive the Intent instead of a new instance
                            // being created.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("target_url", resolvedUrl)
                            data = Uri.parse(resolvedUrl)
                        }
                        startActivity(intent)
                    }

                } catch (e: Exception) {
                    // Any exception is logged and swallowed, so a bad payload never propagates out
                    // of the SDK callback.
                    Log.e(TAG, "Error handling OneSignal notification click", e)
                }
            }
        })
    }

    /**
     * Resolves a relative URL to a full absolute URL using BASE_URL as the
     * origin, adding a leading "/" if missing.
     * Already-absolute URLs (http:// or https://) are returned unchanged.
     */
    private fun resolveUrl(rawUrl: String): String {
        return when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            else -> BASE_URL + if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"
        }
    }
}
