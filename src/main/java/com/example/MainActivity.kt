/*
 * Shows the web app in a single JavaScript-enabled WebView that onCreate builds, wires and loads.
 * The native bridge gets two callbacks that come back here as Android runtime permission requests,
 * while the page's own camera and microphone requests go through the chrome client. Every URL
 * source ends in webView.loadUrl, which needs the lateinit webView to have been set by onCreate
 * first.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * MainActivity.kt
 *
 * Hosts the web app in a WebView, with [CognirraNativeInterface] registered under the name the
 * web app calls, "CognirraNative".
 *
 * Notification URLs arrive three ways: the "target_url" extra of the launch Intent, the same
 * extra in onNewIntent when this Activity is already on top, and [CognirraApp.notificationUrlEvents],
 * collected while this Activity lives.
 */
class MainActivity : Activity() {

    companion object {
        private const val MEDIA_PERMISSION_REQUEST = 1
        private const val BLUETOOTH_PERMISSION_REQUEST = 2

        /** The page's own requests that are granted inside the WebView. */
        private val MEDIA_RESOURCES = setOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE
        )
    }

    private lateinit var webView: WebView

    /** Collects [CognirraApp.notificationUrlEvents]; cancelled in onDestroy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Pages stay inside the WebView instead of opening a browser.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Keeps only video and audio capture, in request order: a request for video,
                    // MIDI sysex and audio grants video and audio and leaves MIDI ungranted. The
                    // app's own CAMERA and RECORD_AUDIO grants are not checked here.
                    request.grant(request.resources.filter { it in MEDIA_RESOURCES }.toTypedArray())
                }
            }
            // Registered before the first loadUrl because a WebView exposes an added interface
            // only to pages loaded after the call.
            addJavascriptInterface(
                CognirraNativeInterface(
                    this@MainActivity,
                    onMediaRequested = ::requestMediaPermissions,
                    onBluetoothRequested = ::requestBluetoothPermissions
                ),
                "CognirraNative"
            )
        }
        setContentView(webView)

        // A launch Intent without target_url opens BASE_URL.
        webView.loadUrl(intent.getStringExtra("target_url") ?: CognirraApp.BASE_URL)

        scope.launch {
            // Runs on Dispatchers.Main, the thread that WebView calls must come from.
            CognirraApp.notificationUrlEvents.collect { url -> webView.loadUrl(url) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An Intent without target_url leaves the current page loaded.
        intent.getStringExtra("target_url")?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        // Cancelling stops the collector, so later events no longer load pages into this destroyed
        // WebView.
        scope.cancel()
        super.onDestroy()
    }

    private fun requestMediaPermissions() {
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            MEDIA_PERMISSION_REQUEST
        )
    }

    private fun requestBluetoothPermissions() {
        requestPermissions(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            BLUETOOTH_PERMISSION_REQUEST
        )
    }
}
