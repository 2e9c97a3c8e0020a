/*
 * Runs the update jobs end to end against StandInSite serving stubs/site. Each test taps a bridge
 * method through RunningApp and parses the JSON of the progress and status calls that the job sent
 * to the page. Property initialisers run in order, so the site and its property exist before the
 * activity is built. Downloaded files land under filesDir/updates, which the asserts read
 * directly.
 */
package com.rensaza.pictureworld

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateJobsTest {
    private val siteFiles = File("stubs/site/Game/picture_world")
    private var site = StandInSite()
    private val app = RunningApp()
    private val updates = File(app.activity.filesDir, "updates")

    @After
    fun stopSite() = site.close()

    /** The JSON of each call of the page's function among the scripts. */
    private fun calls(scripts: List<String>, function: String) = scripts
        .filter { it.startsWith("window.$function(") }
        .map { JSONObject(it.removePrefix("window.$function(").removeSuffix(")")) }

    /**
     * The last status call is the one that runJob sends after the job.
     */
    private fun status(scripts: List<String>) = calls(scripts, "onPictureWorldStatus").last()

    private fun progressMessages(scripts: List<String>) =
        calls(scripts, "onPictureWorldProgress").map { it.getString("message") }

    /** Serves a changed copy of stubs/site in place of it. */
    private fun changeSite(change: (File) -> Unit) {
        // The running server is closed first; the changed copy is then served on a new port, and
        // the property points there.
        site.close()
        val copy = Files.createTempDirectory("site")
        File("stubs/site").copyRecursively(copy.toFile())
        change(File(copy.toFile(), "Game/picture_world"))
        site = StandInSite(copy)
    }

    @Test
    fun checkUpdatesFindsBothUpdatesAndReportsAnUnreachableSite() {
        val found = status(app.tap("checkUpdates"))
        assertEquals("App and word bank updates are available.", found.getString("message"))
        assertTrue(found.getBoolean("webNeedsUpdate") && found.getBoolean("picturesNeedsUpdate"))
        assertEquals("2026.08.01", found.getString("webRemote"))
        assertTrue(site.requestedPaths.contains("/Game/picture_world/android-update/web.json"))

        site.close()
        // Binding port 0 and closing it at once gives a port with nothing listening, so the second
        // check's status message names the refused connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("pictureworld.contentBase", "http://127.0.0.1:$closedPort/Game/picture_world")
        assertTrue(status(app.tap("checkUpdates")).getString("message").contains("refused"))
    }

    @Test
    fun updateAppServesTheDownloadedPageOnce() {
        val scripts = app.tap("updateApp")
        // The "reload" progress state led to exactly one WebView reload.
        assertTrue(scripts.any { it.contains("\"state\":\"reload\"") })
        assertEquals(1, app.shadow.reloadInvocations)
        assertEquals("App updated.", status(scripts).getString("message"))
        // After the update, index.html is the downloaded picture_word.html prepared for Android,
        // which shows that the override wins over the bundled asset.
        assertEquals(
            ContentUpdateManager.prepareAndroidHtml(File(siteFiles, "picture_word.html").readText()),
            app.serve("index.html")
        )
        assertEquals("2026.08.01", File(updates, "web/version.txt").readText())
        // A second run finds the versions equal and reports that nothing needs doing.
        assertEquals("App is already up to date.", status(app.tap("updateApp")).getString("message"))
    }

    @Test
    fun updateAppKeepsTheOldCopyWhenAHashDoesNotMatch() {
        // The appended comment changes the file's hash but not the manifest, so the download is
        // rejected and the bundled version and page stay in use.
        changeSite { File(it, "picture_word.html").appendText("<!-- changed -->") }
        val bundled = app.serve("index.html")
        val failed = status(app.tap("updateApp"))
        assertEquals("picture_word.html did not match the website file.", failed.getString("message"))
        assertEquals("2026.07.01", failed.getString("webLocal"))
        assertEquals(bundled, app.serve("index.html"))
    }

    @Test
    fun updateWordBankDownloadsOnlyChangedPictures() {
        val scripts = app.tap("updateWordBank")
        // Only two pictures are fetched, counted n/2, and then the index is downloaded.
        assertEquals(
            listOf("Updating word bank...", "Checking pictures...", "Downloading pictures 1/2", "Downloading pictures 2/2",
                "Downloaded 2 pictures.", "Downloading picture_index.json", "Refreshing words..."),
            progressMessages(scripts)
        )
        assertEquals("Downloaded 2 pictures. Picture list updated.", status(scripts).getString("message"))
        // Downloads sit under updates/images by their listed path, which already starts with
        // images/; apple.png was not fetched.
        assertFalse(File(updates, "images/images/apple.png").exists())
        assertEquals(File(siteFiles, "picture_index.json").readText(), app.serve("picture_index.json"))
        // The request uses the ampersand name, and the served bytes equal the site's file.
        val pepper = app.request("images/salt_&_pepper.png")!!.data.use { it.readBytes() }
        assertTrue(File(siteFiles, "images/salt_&_pepper.png").readBytes().contentEquals(pepper))

        // A repeat run finds every picture current and downloads nothing.
        val again = app.tap("updateWordBank")
        assertTrue(progressMessages(again).none { it.startsWith("Downloading") })
        assertEquals("Pictures are already up to date.", status(again).getString("message"))
    }

    @Test
    fun updateWordBankKeepsABundledPictureListThatIsTheSame() {
        val bundled = app.serve("picture_index.json")!!
        // The manifest's hash for picture_index.json is swapped for the bundled copy's hash and
        // the file is replaced with that copy. The job then finds the list unchanged and reports
        // only the pictures.
        changeSite {
            val manifest = File(it, "android-update/web.json")
            val siteHash = ContentUpdateManager.sha256(File(it, "picture_index.json").readBytes())
            manifest.writeText(manifest.readText().replace(siteHash, ContentUpdateManager.sha256(bundled.toByteArray())))
            File(it, "picture_index.json").writeText(bundled)
        }
        assertEquals("Downloaded 2 pictures.", status(app.tap("updateWordBank")).getString("message"))
    }

    @Test
    fun busyWhileAJobRuns() {
        // A latch of one holds the check's request, so the job stays running while the test polls
        // busy; releasing it then lets the job end and the flag clear.
        site.gate = CountDownLatch(1)
        app.bridge.checkUpdates()
        val busy = { JSONObject(app.bridge.status()).getBoolean("busy") }
        app.waitFor("busy", busy)
        site.gate.countDown()
        app.awaitJobEnd(0)
        app.waitFor("not busy") { !busy() }
    }
}
