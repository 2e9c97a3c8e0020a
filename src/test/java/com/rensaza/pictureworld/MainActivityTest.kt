/*
 * Checks the start state with no updates downloaded. The activity loads the start URL and serves
 * index.html byte for byte from the bundled assets as text/html. An unknown asset yields null.
 * Status reports the bundled web and picture versions with a Ready message.
 */
package com.rensaza.pictureworld

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun startsOnTheBundledPageWithTheBundledVersions() {
        val app = RunningApp()
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", app.shadow.lastLoadedUrl)
        val page = app.request("index.html")!!
        assertEquals("text/html", page.mimeType)
        val bundled = app.activity.assets.open("www/index.html").use { String(it.readBytes(), Charsets.UTF_8) }
        assertEquals(bundled, page.data.use { String(it.readBytes(), Charsets.UTF_8) })
        assertNull(app.request("missing.html"))
        val status = JSONObject(app.bridge.status())
        assertEquals("2026.07.01", status.getString("webLocal"))
        assertEquals("2026.07.01", status.getString("picturesLocal"))
        assertEquals("Ready.", status.getString("message"))
    }
}
