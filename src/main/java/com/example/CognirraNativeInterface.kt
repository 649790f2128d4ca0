package com.example

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import com.onesignal.OneSignal
import kotlinx.coroutines.runBlocking

/**
 * CognirraNativeInterface.kt
 *
 * A JavaScript interface exposed to the WebView via [WebView.addJavascriptInterface].
 * All @JavascriptInterface annotated methods here are callable from
 * the web app through the name the interface is registered under.
 *
 * @param activity    The hosting Activity (needed for runOnUiThread).
 * @param onMediaRequested  Callback invoked when the web app requests media access.
 * @param onBluetoothRequested   Callback invoked when the web app requests Bluetooth access.
 */
class CognirraNativeInterface(
    private val activity: Activity,
    private val onMediaRequested: (() -> Unit)? = null,
    private val onBluetoothRequested: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "CognirraNative"
    }

    // ── OneSignal user identity ────────────────────────────────────────────

    /**
     * Called by the web JS after the user logs in, passing the user ID.
     * This associates the device with that OneSignal user.
     *
     * Web JS calls: CognirraNative.login(userId)
     */
    @JavascriptInterface
    fun login(userId: String?) {
        // This returns early so OneSignal is never given an empty external ID.
        if (userId.isNullOrBlank()) {
            Log.w(TAG, "login called with null or empty userId")
            return
        }
        try {
            Log.d(TAG, "OneSignal login with userId: $userId")
            // Bridge methods run on the WebView's background thread. Any SDK exception is logged
            // here and not passed back to JS.
            OneSignal.login(userId)
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.login", e)
        }
    }

    /**
     * Called when the user logs out of the web app.
     * Removes the OneSignal user association for this device.
     *
     * Web JS calls: CognirraNative.logout()
     */
    @JavascriptInterface
    fun logout() {
        try {
            Log.d(TAG, "OneSignal logout")
            OneSignal.logout()
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.logout", e)
        }
    }

    // ── Push notification permission ───────────────────────────────────────

    /**
     * Shows the Android system notification permission dialog and blocks
     * until the user answers.
     *
     * Web JS calls: CognirraNative.requestPermission()
     * Returns: Boolean indicating if permission was granted
     */
    @JavascriptInterface
    fun requestPermission(): Boolean {
        return try {
            Log.d(TAG, "requestPermission invoked from web")
            // Bridge calls run on the WebView's own background thread, not the UI thread.
            // runBlocking therefore stalls that thread, and the page's synchronous JS call, until
            // the user answers the dialog.
            val granted = runBlocking {
                OneSignal.Notifications.requestPermission(true)
            }
            Log.d(TAG, "requestPermission result: $granted")
            granted
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.Notifications.requestPermission", e)
            // An error reports "not granted" to the page instead of throwing across the bridge.
            false
        }
    }

    /**
     * Returns the current notification permission status.
     *
     * Web JS calls: CognirraNative.getPermission()
     * Returns: Boolean
     */
    @JavascriptInterface
    fun getPermission(): Boolean {
        return try {
            val enabled = OneSignal.Notifications.permission
            Log.d(TAG, "getPermission: $enabled")
            enabled
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.Notifications.permission", e)
            // On error the page sees false, the same answer as a denied permission.
            false
        }
    }

    // ── Subscription ID ────────────────────────────────────────────────────

    /**
     * Returns the current OneSignal push subscription ID for this device.
     *
     * Web JS calls: CognirraNative.getSubscriptionId()
     * Returns: String ("" if there is no ID or an error occurred)
     */
    @JavascriptInterface
    fun getSubscriptionId(): String {
        return try {
            // A missing ID becomes "" so JS always receives a string, never null.
            val id = OneSignal.User.pushSubscription.id ?: ""
            Log.d(TAG, "getSubscriptionId: $id")
            id
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.User.pushSubscription.id", e)
            ""
        }
    }

    // ── Subscription status ────────────────────────────────────────────────

    /**
     * Returns whether the device is currently opted-in to push notifications.
     *
     * Web JS calls: CognirraNative.isOptedIn()
     * Returns: Boolean
     */
    @JavascriptInterface
    fun isOptedIn(): Boolean {
        return try {
            val optedIn = OneSignal.User.pushSubscription.optedIn
            Log.d(TAG, "isOptedIn: $optedIn")
            optedIn
        } catch (e: Exception) {
            Log.e(TAG, "Exception in OneSignal.User.pushSubscription.optedIn", e)
            // On error the page sees false, the same as not opted in.
            false
        }
    }

    // ── Permission flow signals ────────────────────────────────────────────

    /**
     * Called by the web app when it needs media access from the native side.
     * Invokes [onMediaRequested] on the UI thread.
     *
     * Web JS calls: CognirraNative.requestMediaAccess()
     */
    @JavascriptInterface
    fun requestMediaAccess() {
        // Bridge methods are called off the main thread, so the callback is posted to the UI
        // thread where it can work with the Activity and its views. A null callback makes this a
        // no-op.
        activity.runOnUiThread {
            onMediaRequested?.invoke()
        }
    }

    /**
     * Called by the web app when it needs Bluetooth access.
     * Invokes [onBluetoothRequested] on the UI thread.
     *
     * Web JS calls: CognirraNative.requestBluetoothAccess()
     */
    @JavascriptInterface
    fun requestBluetoothAccess() {
        // This uses the same threading as requestMediaAccess: the callback runs on the UI thread,
        // or nothing happens if none was given.
        activity.runOnUiThread {
            onBluetoothRequested?.invoke()
        }
    }
}
