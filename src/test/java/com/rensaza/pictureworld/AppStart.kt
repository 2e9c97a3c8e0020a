/*
 * Launches MainActivity under Robolectric and prints the loaded URL and the title of the served
 * index.html. It then calls each bridge method named in the comma-separated tap property and
 * prints the page scripts that each call produced.
 */
package com.rensaza.pictureworld

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Example start (not picked up by the plain test run): launches the app and taps the buttons named in -Dtap=... */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStart {
    @Test
    fun start() {
        val app = RunningApp()
        println("Loaded ${app.shadow.lastLoadedUrl}")
        println("Title: " + Regex("<title>(.*)</title>").find(app.serve("index.html")!!)?.groupValues?.get(1))
        for (method in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            println("Tap $method")
            app.tap(method).forEach(::println)
        }
    }
}
