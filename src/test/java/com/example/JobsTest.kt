/*
 * Checks the app end to end under Robolectric, from the real Application through MainActivity.
 * Each test launches the Activity and reads results back through shadows: the WebView's last
 * loaded URL, the object registered as CognirraNative, the Intent last started and the Activity's
 * last permission request. Notification taps are faked by invoking the click listener that
 * CognirraApp added to OneSignal.Notifications, so routing is tested without any push delivery.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The jobs of ../shared/JOBS.md, each from the app as the manifest joins it: CognirraApp, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup runs create, start, postCreate, resume and visible, so the first loadUrl has happened
     * by the time it returns. A null Intent gives a launch Intent with no target_url.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The cast holds because onCreate passes the WebView itself to setContentView.
     */
    private fun webView(activity: MainActivity) = shadowOf(activity).contentView as WebView

    /**
     * Only the most recent loadUrl is reported, so each check sees the latest page.
     */
    private fun loadedUrl(activity: MainActivity) = shadowOf(webView(activity)).lastLoadedUrl

    private fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("CognirraNative") as CognirraNativeInterface

    /**
     * Delivers a tap to the click listener that CognirraApp registered and lets the main thread run;
     * answers the Intent the tap started.
     */
    private fun tap(data: JSONObject?, launchURL: String? = null): Intent? {
        val notification = object : INotification {
            override val additionalData = data
            override val launchURL = launchURL
        }
        // last() takes the most recently registered listener and throws if none was registered.
        OneSignal.Notifications.clickListeners.last().onClick(object : INotificationClickEvent {
            override val notification = notification
        })
        // Idling runs work posted to the main thread, such as the Dispatchers.Main collectors of
        // live MainActivity instances, before any result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the Intent it returns and gives null when the tap started
        // nothing, which the null checks below rely on.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun start() {
        assertTrue(app is CognirraApp)
        assertEquals(CognirraApp.ONESIGNAL_APP_ID, OneSignal.appId)
        assertEquals(LogLevel.WARN, OneSignal.Debug.logLevel)
        val activity = launch().get()
        val webView = webView(activity)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).webViewClient != null)
        assertEquals(CognirraApp.BASE_URL, loadedUrl(activity))
        assertTrue(shadowOf(webView).getJavascriptInterface("CognirraNative") is CognirraNativeInterface)
    }

    @Test
    fun notificationTapOpensItsPage() {
        val url = "${CognirraApp.BASE_URL}/news/1"
        val intent = tap(JSONObject().put("page", "news/1"))!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("target_url"))
        assertEquals(Uri.parse(url), intent.data)
        // NEW_TASK lets the Intent start an Activity from outside an Activity context. CLEAR_TOP
        // with SINGLE_TOP hands it to onNewIntent of an instance already on top.
        assertEquals(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            intent.flags
        )
        // At creation.
        val opened = launch(intent).get()
        assertEquals(url, loadedUrl(opened))
        // In onNewIntent, when already on top.
        val running = launch()
        // newIntent delivers the Intent straight to onNewIntent of the running Activity.
        running.newIntent(intent)
        assertEquals(url, loadedUrl(running.get()))
        // From notificationUrlEvents, while both live.
        tap(null, "https://other.example/x")
        assertEquals("https://other.example/x", loadedUrl(opened))
        assertEquals("https://other.example/x", loadedUrl(running.get()))
        // Not after destruction.
        running.destroy()
        // "/gone" would become BASE_URL plus "/gone", but the destroyed Activity's cancelled
        // collector no longer loads it.
        tap(JSONObject().put("url", "/gone"))
        assertEquals("https://other.example/x", loadedUrl(running.get()))
    }

    @Test
    fun notificationUrlRules() {
        fun target(data: JSONObject?, launchURL: String? = null) = tap(data, launchURL)?.getStringExtra("target_url")
        val base = CognirraApp.BASE_URL
        // Key order: url, page, targetUrl, route.
        assertEquals("$base/a", target(JSONObject().put("route", "d").put("targetUrl", "c").put("page", "b").put("url", "/a")))
        assertEquals("$base/c", target(JSONObject().put("route", "d").put("targetUrl", "c")))
        // A JSON null key is skipped.
        assertEquals("$base/d", target(JSONObject().put("url", JSONObject.NULL).put("route", "d")))
        // A blank key ends the search: only launchURL remains.
        assertEquals("$base/l", target(JSONObject().put("url", " ").put("page", "b"), "l"))
        // An empty url also ends the search, and with no launchURL the tap starts nothing, so
        // target is null.
        assertNull(target(JSONObject().put("url", "").put("page", "b")))
        // launchURL when there is no additional data; an absolute URL is kept.
        assertEquals("http://x.example/p", target(null, "http://x.example/p"))
        // No URL: nothing opens.
        assertNull(target(JSONObject(), null))
        // A blank launchURL counts as none.
        assertNull(target(null, " "))
    }

    @Test
    fun userIdentity() {
        val bridge = bridge(launch().get())
        bridge.login("user-1")
        assertEquals("user-1", OneSignal.User.externalId)
        // Blank and null IDs are ignored, so user-1 stays logged in until logout clears it.
        bridge.login(" ")
        bridge.login(null)
        assertEquals("user-1", OneSignal.User.externalId)
        bridge.logout()
        assertNull(OneSignal.User.externalId)
    }

    @Test
    fun pushPermission() {
        val bridge = bridge(launch().get())
        // The bridge answers requestPermission synchronously.
        // OneSignal.Notifications.requestPermission here returns the current grant, so the answer
        // turns true only after grantPermissions gives POST_NOTIFICATIONS.
        assertFalse(bridge.requestPermission())
        assertFalse(bridge.getPermission())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.requestPermission())
        assertTrue(bridge.getPermission())
    }

    @Test
    fun pushSubscription() {
        val bridge = bridge(launch().get())
        val id = bridge.getSubscriptionId()
        // initWithContext made this ID at app start, so it exists before any permission is
        // granted.
        assertTrue(id.isNotEmpty())
        assertEquals(OneSignal.User.pushSubscription.id, id)
        // The ID stays the same while opt-in follows the notification permission.
        assertFalse(bridge.isOptedIn())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.isOptedIn())
    }

    @Test
    fun mediaAndBluetoothAccess() {
        val activity = launch().get()
        bridge(activity).requestMediaAccess()
        val media = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), media.requestedPermissions)

        var granted: Array<String>? = null
        // Calls the chrome client directly with a request that puts MIDI sysex between the two
        // media resources, which must be filtered out.
        shadowOf(webView(activity)).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(CognirraApp.BASE_URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)

        bridge(activity).requestBluetoothAccess()
        val bluetooth = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), bluetooth.requestedPermissions)
    }
}
