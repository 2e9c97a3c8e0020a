/*
 * Drives the real MainActivity under Robolectric and serves update content from a local HTTP
 * server. RecordingWebView records every script the activity evaluates. RunningApp sends asset
 * requests through the activity's WebViewClient and calls bridge methods. It then polls the
 * recorded scripts while idling the main looper, until a status call marks the job's end.
 * StandInSite serves a folder and publishes its address in the pictureworld.contentBase property
 * while it runs.
 */
package com.rensaza.pictureworld

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.SimpleFileServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Test shadow: keeps every script that the app runs in its WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the list keeps the exact order in which the activity ran
        // scripts.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** Starts MainActivity and reaches it the way the page does: through its WebViewClient and its bridge. */
class RunningApp {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * MainActivity passes the WebView straight to setContentView, which makes it the first child
     * of the content view.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val shadow = Shadow.extract<RecordingWebView>(webView)
    val bridge = shadow.getJavascriptInterface("PictureWorldAndroid") as MainActivity.Bridge

    /**
     * Builds a GET for the asset URL and calls the client directly, as the WebView would; null
     * means the app leaves the request to the WebView.
     */
    fun request(relativePath: String): WebResourceResponse? =
        shadow.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://${MainActivity.ASSET_HOST}${MainActivity.ASSET_PATH}$relativePath")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    fun serve(relativePath: String) = request(relativePath)?.data?.use { String(it.readBytes(), Charsets.UTF_8) }

    /** Calls a bridge method as the page's button does and returns the scripts that reached the page until the job ended. */
    fun tap(method: String): List<String> {
        val before = shadow.scripts.size
        // Looks the method up by name so AppStart can pass names from a property; an unknown name
        // throws NoSuchMethodException.
        MainActivity.Bridge::class.java.getMethod(method).invoke(bridge)
        return awaitJobEnd(before)
    }

    fun awaitJobEnd(before: Int): List<String> {
        // Only scripts after the given index count, so a status call from an earlier job cannot
        // end this wait.
        waitFor("the job's end") { shadow.scripts.drop(before).any { it.startsWith("window.onPictureWorldStatus(") } }
        return shadow.scripts.drop(before)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // After sixty seconds this throws IllegalStateException, so a hung job fails the test
            // instead of blocking it.
            check(System.currentTimeMillis() < deadline) { "Waited too long for $what." }
            Thread.sleep(10)
            // Robolectric runs posted main-thread work only when the looper is idled, so the job's
            // runOnUiThread calls record their scripts only here.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** Serves a folder (stubs/site by default) on a free port of 127.0.0.1 and points pictureworld.contentBase at it. */
class StandInSite(root: Path = Paths.get("stubs/site")) : Closeable {
    /**
     * A zero count lets requests through at once; a test swaps in a latch of one to hold every
     * request until it counts down.
     */
    var gate = CountDownLatch(0)
    /**
     * Handlers run on the server's thread while the test reads this list, hence a copy-on-write
     * list.
     */
    val requestedPaths = CopyOnWriteArrayList<String>()
    private val files = SimpleFileServer.createFileHandler(root.toAbsolutePath())
    /**
     * Port 0 takes a free port on loopback, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            gate.await()
            // The raw path keeps encoded characters exactly as the client sent them.
            requestedPaths.add(exchange.requestURI.rawPath)
            files.handle(exchange)
        }
        start()
    }

    init {
        // The base keeps /Game/picture_world, which matches the folder layout under the served
        // root.
        System.setProperty("pictureworld.contentBase", "http://127.0.0.1:${server.address.port}/Game/picture_world")
    }

    override fun close() {
        server.stop(0)
        // Clearing the property stops later code from being pointed at a server that no longer
        // runs.
        System.clearProperty("pictureworld.contentBase")
    }
}
