/*
 * Hosts the web app in a WebView and answers requests on the app's asset address from downloaded
 * overrides first, then from the bundled www assets. The page drives update work through the
 * PictureWorldAndroid bridge, and each call hands a job to ContentUpdateManager's background
 * runner. Progress goes to window.onPictureWorldProgress. When the job ends, whether or not it
 * threw, the status goes to window.onPictureWorldStatus. A progress state of "reload" makes the
 * WebView reload so the page picks up new files.
 */
package com.rensaza.pictureworld

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import org.json.JSONObject

/** Shows the bundled web app, serving downloaded updates in place of the bundled files. */
class MainActivity : Activity() {
    /**
     * Assigned in onCreate before the WebView exists, so the interceptor and the bridge always
     * find it set.
     */
    private lateinit var updates: ContentUpdateManager
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = ContentUpdateManager(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Requests without a path, on another host or outside the www prefix return null,
                // so the WebView loads them itself; for example, a request for
                // /assets/www/images/a.png yields relativePath images/a.png.
                val path = request.url.path ?: return null
                if (request.url.host != ASSET_HOST || !path.startsWith(ASSET_PATH)) return null
                val relativePath = path.removePrefix(ASSET_PATH)
                // A downloaded override wins; otherwise the same relative path is read from
                // assets/www, and a file missing there gives null instead of an error response.
                return updates.openOverride(relativePath) ?: try {
                    WebResourceResponse(ContentUpdateManager.mimeFor(relativePath), "utf-8", assets.open("www/$relativePath"))
                } catch (e: IOException) {
                    null
                }
            }
        }
        // The page reaches the bridge through this global name, so it must match the page's
        // script.
        webView.addJavascriptInterface(Bridge(), "PictureWorldAndroid")
        setContentView(webView)
        webView.loadUrl(START_URL)
    }

    inner class Bridge {
        @JavascriptInterface fun status(): String = updates.statusJson()
        @JavascriptInterface fun checkUpdates() = runJob { updates.checkUpdates() }
        @JavascriptInterface fun updateApp() = runJob { updates.updateWeb(::sendProgress) }
        @JavascriptInterface fun updateWordBank() = runJob { updates.updateWordBank(::sendProgress) }
    }

    /**
     * An exception from the job becomes a status message instead of escaping the runner, and the
     * status call is always sent afterwards, which is what marks a job's end for the page and for
     * the tests.
     */
    private fun runJob(job: () -> Unit) = updates.runInBackground {
        try {
            job()
        } catch (e: Exception) {
            updates.appendMessage(e.message ?: "Update failed.")
        }
        callPage("onPictureWorldStatus", updates.statusJson())
    }

    private fun sendProgress(p: ContentUpdateManager.Progress) {
        callPage(
            "onPictureWorldProgress",
            JSONObject()
                .put("kind", p.kind)
                .put("state", p.state)
                .put("message", p.message)
                .put("current", p.current)
                .put("total", p.total)
                .toString()
        )
        // WebView calls must run on the main thread, while progress arrives from the background
        // job.
        if (p.state == "reload") runOnUiThread { webView.reload() }
    }

    private fun callPage(function: String, json: String) = runOnUiThread {
        // The JSON is inserted as a literal argument, so the page receives an object, for example
        // window.onPictureWorldStatus({"busy":false}).
        webView.evaluateJavascript("window.$function($json)", null)
    }

    companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val ASSET_PATH = "/assets/www/"
        /**
         * The start page lives under the asset prefix, so it passes through the interceptor and
         * can be replaced by an update.
         */
        const val START_URL = "https://$ASSET_HOST${ASSET_PATH}index.html"
    }
}
