/*
 * Keeps downloaded copies of the web app and picture files under filesDir/updates, checks them
 * against JSON manifests fetched from a remote base URL, and serves them to a WebView.
 * checkUpdates only records the remote versions; updateWeb builds a complete new web directory in
 * a staging folder and swaps it in; updatePictures downloads only the pictures whose SHA-256
 * differs from the known hashes; updateWordBank runs the picture update and then refreshes the
 * non-HTML web files. The volatile fields lastRemoteWeb, lastRemotePictures, lastMessage and busy
 * are shared between these calls and read by status(). Work handed to runInBackground runs on one
 * worker thread, one task at a time.
 */
package com.rensaza.pictureworld

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Downloads and verifies web app and picture updates, and serves the downloaded files. */
class ContentUpdateManager(context: Context) {
    /**
     * Progress event passed to callers; kind is "web", "bank" or "pictures", and state is one of
     * "start", "progress", "done", "reload" or "words". current and total are 1-based file counts
     * and stay 0 when no count applies.
     */
    data class Progress(
        val kind: String,
        val state: String,
        val message: String,
        val current: Int = 0,
        val total: Int = 0
    )

    /**
     * Snapshot for the UI; the four version strings are cut to 12 characters, while the two
     * needsUpdate flags are worked out from the full strings.
     */
    data class Status(
        val webLocal: String,
        val webRemote: String,
        val picturesLocal: String,
        val picturesRemote: String,
        val webNeedsUpdate: Boolean,
        val picturesNeedsUpdate: Boolean,
        val busy: Boolean,
        val message: String
    )

    private val app = context.applicationContext
    /**
     * Layout on disk: updates/web holds app files and version.txt, updates/images holds pictures,
     * hashes.json and version.txt, and updates/web.partial exists only during updateWeb.
     */
    private val root = File(app.filesDir, "updates")
    private val webDir = File(root, "web")
    private val imageDir = File(root, "images")
    /**
     * A single worker thread means queued background jobs never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set only by runInBackground, so it stays false while an update method is called directly on
     * another thread.
     */
    @Volatile var busy = false
        private set
    /**
     * Empty until a check or update has read a remote manifest; status() then shows the local
     * version in its place.
     */
    @Volatile private var lastRemoteWeb = ""
    @Volatile private var lastRemotePictures = ""
    @Volatile private var lastMessage = "Ready."

    /**
     * When no remote version is known, the remote field shows the local value and the flag stays
     * false; for example, local "abc123" with lastRemoteWeb "" gives webRemote "abc123" and
     * webNeedsUpdate false.
     */
    fun status(): Status {
        val webLocal = localWebVersion()
        val picturesLocal = localPicturesVersion()
        val webRemote = lastRemoteWeb.ifBlank { webLocal }
        val picturesRemote = lastRemotePictures.ifBlank { picturesLocal }
        return Status(
            shortVersion(webLocal),
            shortVersion(webRemote),
            shortVersion(picturesLocal),
            shortVersion(picturesRemote),
            lastRemoteWeb.isNotBlank() && lastRemoteWeb != webLocal,
            lastRemotePictures.isNotBlank() && lastRemotePictures != picturesLocal,
            busy,
            lastMessage
        )
    }

    fun statusJson(): String {
        val s = status()
        return JSONObject()
            .put("webLocal", s.webLocal)
            .put("webRemote", s.webRemote)
            .put("picturesLocal", s.picturesLocal)
            .put("picturesRemote", s.picturesRemote)
            .put("webNeedsUpdate", s.webNeedsUpdate)
            .put("picturesNeedsUpdate", s.picturesNeedsUpdate)
            .put("busy", s.busy)
            .put("message", s.message)
            .toString()
    }

    /**
     * A downloaded version.txt wins over the bundled manifest; if neither can be read, the result
     * is the empty string.
     */
    fun localWebVersion(): String {
        val f = File(webDir, "version.txt")
        if (f.isFile) return f.readText().trim()
        return bundledVersion("www/android-update/web.json")
    }

    fun localPicturesVersion(): String {
        val f = File(imageDir, "version.txt")
        if (f.isFile) return f.readText().trim()
        return bundledVersion("www/android-update/pictures.json")
    }

    /**
     * Catches every failure and folds it into lastMessage, so it always returns a Status rather
     * than throwing. Both manifests are fetched before either remote version is stored, so a
     * failure on the second leaves both earlier values unchanged.
     */
    fun checkUpdates(): Status {
        lastMessage = "Checking for updates..."
        try {
            val web = getJson("$UPDATE_BASE/web.json")
            val pictures = getJson("$UPDATE_BASE/pictures.json")
            lastRemoteWeb = web.optString("version")
            lastRemotePictures = pictures.optString("version")
            // The combined case must be tested first, otherwise the single-update branches would
            // hide it.
            lastMessage = when {
                lastRemoteWeb.isNotBlank() && lastRemoteWeb != localWebVersion() &&
                    lastRemotePictures.isNotBlank() && lastRemotePictures != localPicturesVersion() ->
                    "App and word bank updates are available."
                lastRemoteWeb.isNotBlank() && lastRemoteWeb != localWebVersion() ->
                    "An app update is available."
                lastRemotePictures.isNotBlank() && lastRemotePictures != localPicturesVersion() ->
                    "A word bank update is available."
                else -> "Up to date. Tap Update to refresh words."
            }
        } catch (e: Exception) {
            lastMessage = e.message ?: "Could not check for updates. Connect to Wi-Fi and try again."
        }
        return status()
    }

    /**
     * Throws on a network error, a missing version, a bad manifest or a hash mismatch; the live
     * web directory is not touched until every file has been downloaded and verified. Returns
     * false when the remote version already matches the local one.
     */
    fun updateWeb(onProgress: (Progress) -> Unit): Boolean {
        onProgress(Progress("web", "start", "Updating app..."))
        val manifest = getJson("$UPDATE_BASE/web.json")
        val version = manifest.optString("version")
        check(version.isNotBlank()) { "The website did not return an app version." }
        if (version == localWebVersion()) {
            lastRemoteWeb = version
            lastMessage = "App is already up to date."
            onProgress(Progress("web", "done", lastMessage))
            return false
        }
        val files = manifest.getJSONArray("files")
        val staging = File(root, "web.partial")
        // Clears anything left behind by an earlier interrupted run, so stale files cannot be
        // swapped in.
        staging.deleteRecursively()
        staging.mkdirs()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val name = item.getString("name")
            val expected = item.getString("sha256")
            onProgress(Progress("web", "progress", "Downloading $name", i + 1, files.length()))
            val bytes = downloadBytes("$CONTENT_BASE/$name")
            // sha256 yields lowercase hex, so the manifest hashes have to be lowercase to match.
            check(sha256(bytes) == expected) { "$name did not match the website file." }
            // picture_word.html becomes the entry page index.html and is rewritten by
            // prepareAndroidHtml; each file, whatever its type, is decoded and written back as
            // UTF-8 text.
            val outputName = if (name == "picture_word.html") "index.html" else name
            val outputText = String(bytes, Charsets.UTF_8).let {
                if (outputName == "index.html") prepareAndroidHtml(it) else it
            }
            val outputFile = File(staging, outputName)
            // Rejects names that resolve outside the staging folder, such as "../x.js", before
            // anything is written.
            check(isInside(staging, outputFile)) { "$name is not a valid update file name." }
            outputFile.writeText(outputText)
        }
        // version.txt is written last, so it only appears in a staging folder whose files all
        // passed the checks.
        File(staging, "version.txt").writeText(version)
        // The old directory is deleted first because renameTo fails when the target exists; if the
        // rename still fails, the files are copied over and the staging folder removed.
        if (webDir.exists()) webDir.deleteRecursively()
        if (!staging.renameTo(webDir)) {
            staging.copyRecursively(webDir, true)
            staging.deleteRecursively()
        }
        lastRemoteWeb = version
        lastMessage = "App updated."
        // The "reload" state tells the caller that new app files are in place.
        onProgress(Progress("web", "reload", lastMessage, files.length(), files.length()))
        return true
    }


    /**
     * Adds text to the current message, replacing the "Ready." placeholder or a blank message; for
     * example, "App updated." plus " Done " gives "App updated. Done".
     */
    fun appendMessage(extra: String) {
        val cleanExtra = extra.trim()
        if (cleanExtra.isEmpty()) return
        lastMessage = if (lastMessage.isBlank() || lastMessage == "Ready.") cleanExtra
        else "$lastMessage $cleanExtra"
    }

    /**
     * Picture progress events are passed on with kind "bank". The picture message is saved before
     * the index step so it can be joined with the index result. The final "words" event comes
     * after lastMessage is set, and the result is true if either step changed files.
     */
    fun updateWordBank(onProgress: (Progress) -> Unit): Boolean {
        onProgress(Progress("bank", "start", "Updating word bank..."))
        val picturesChanged = updatePictures { p ->
            onProgress(Progress("bank", p.state, p.message, p.current, p.total))
        }
        val pictureMessage = lastMessage
        val indexChanged = updatePictureIndex(onProgress)
        lastMessage = listOf(pictureMessage, if (indexChanged) "Picture list updated." else null)
            .filterNotNull()
            .joinToString(" ")
            .ifBlank { "Word bank files are up to date." }
        onProgress(Progress("bank", "words", "Refreshing words..."))
        return picturesChanged || indexChanged
    }

    /**
     * Throws on the same failures as updateWeb. When the version differs, it downloads only the
     * entries whose hash is new or changed.
     */
    fun updatePictures(onProgress: (Progress) -> Unit): Boolean {
        onProgress(Progress("pictures", "start", "Checking pictures..."))
        val manifest = getJson("$UPDATE_BASE/pictures.json")
        val version = manifest.optString("version")
        check(version.isNotBlank()) { "The website did not return a picture version." }
        if (version == localPicturesVersion()) {
            lastRemotePictures = version
            lastMessage = "Pictures are already up to date."
            onProgress(Progress("pictures", "done", lastMessage))
            return false
        }
        // The baseline starts from the bundled asset hashes and is overlaid with the hashes
        // recorded from earlier downloads. Paths that the new manifest no longer lists are kept
        // and written back to hashes.json.
        val baseline = HashMap(bundledHashes())
        readDownloadedHashes().forEach { (path, hash) -> baseline[path] = hash }
        val files = manifest.getJSONArray("files")
        val changed = mutableListOf<JSONObject>()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val path = item.getString("path")
            val hash = item.getString("sha256")
            // An entry is downloaded when its path is missing from the baseline or its hash
            // differs; for example, 300 listed pictures with 3 new hashes give changed.size 3.
            if (baseline[path] != hash) changed.add(item)
        }
        imageDir.mkdirs()
        for ((i, item) in changed.withIndex()) {
            val path = item.getString("path")
            // The optional "source" URL path is tried first and the target path second;
            // downloadFirst removes the duplicate when both are the same.
            val sourcePath = item.optString("source", path)
            val hash = item.getString("sha256")
            onProgress(Progress("pictures", "progress", "Downloading pictures ${i + 1}/${changed.size}", i + 1, changed.size))
            val bytes = downloadFirst(listOf("$CONTENT_BASE/$sourcePath", "$CONTENT_BASE/$path"))
            check(sha256(bytes) == hash) { "$path did not match the website file." }
            val output = File(imageDir, path)
            check(isInside(imageDir, output)) { "$path is not a valid picture path." }
            output.parentFile?.mkdirs()
            output.writeBytes(bytes)
            // The baseline is updated per file, but hashes.json is written only after the loop, so
            // after a failure midway the pictures already saved are downloaded again on the next
            // run.
            baseline[path] = hash
        }
        val merged = JSONObject()
        baseline.forEach { (path, hash) -> merged.put(path, hash) }
        File(imageDir, "hashes.json").writeText(merged.toString())
        // The version is recorded after hashes.json, so a run that fails earlier leaves the old
        // version and gets retried.
        File(imageDir, "version.txt").writeText(version)
        lastRemotePictures = version
        // changed can be empty when the version string moved on but no picture hash changed.
        lastMessage = if (changed.isEmpty()) "Pictures are already up to date." else "Downloaded ${changed.size} pictures."
        onProgress(Progress("pictures", "done", lastMessage, changed.size, changed.size))
        return changed.isNotEmpty()
    }

    /**
     * Uses the web manifest's file list, leaving out picture_word.html, and writes changed files
     * straight into webDir without staging and without changing version.txt. Returns false when
     * the manifest has no "files" array.
     */
    fun updatePictureIndex(onProgress: (Progress) -> Unit): Boolean {
        val manifest = getJson("$UPDATE_BASE/web.json")
        val files = manifest.optJSONArray("files") ?: return false
        var changed = false
        webDir.mkdirs()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val name = item.getString("name")
            if (name == "picture_word.html") continue
            val hash = item.getString("sha256")
            val local = File(webDir, name)
            check(isInside(webDir, local)) { "$name is not a valid update file name." }
            // A file not yet downloaded is compared with the bundled asset; bundledFileHash
            // returns "" for a missing asset, which never equals a real hash, so that file is
            // downloaded.
            val current = if (local.isFile) sha256(local.readBytes()) else bundledFileHash("www/$name")
            if (current != hash) {
                onProgress(Progress("bank", "progress", "Downloading $name"))
                val bytes = downloadBytes("$CONTENT_BASE/$name")
                check(sha256(bytes) == hash) { "$name did not match the website file." }
                local.writeBytes(bytes)
                changed = true
            }
        }
        return changed
    }

    /**
     * busy is reset in finally even when work throws; the exception then goes on to the executor
     * thread.
     */
    fun runInBackground(work: () -> Unit) {
        executor.execute {
            busy = true
            try { work() } finally { busy = false }
        }
    }

    /**
     * Looks in the downloaded web directory first and then in the image directory; null tells the
     * caller to fall back to its own source. Only image paths are normalized, for example "Fish &
     * Chips.png" becomes "Fish and Chips.png", and images are returned with no text encoding.
     */
    fun openOverride(relativePath: String): WebResourceResponse? {
        val clean = relativePath.trim()
        val webFile = File(webDir, clean)
        if (isInside(webDir, webFile) && webFile.isFile) {
            return WebResourceResponse(mimeFor(clean), "utf-8", FileInputStream(webFile))
        }
        val imagePath = normalizeImagePath(clean)
        val imageFile = File(imageDir, imagePath)
        if (isInside(imageDir, imageFile) && imageFile.isFile) {
            return WebResourceResponse(mimeFor(imagePath), null, FileInputStream(imageFile))
        }
        return null
    }

    /**
     * Canonical paths resolve ".." segments, and the separator suffix keeps a sibling such as
     * "updates/web2" from counting as inside "updates/web".
     */
    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        return filePath == basePath || filePath.startsWith(basePath + File.separator)
    }

    /**
     * Returns "" when the asset is missing or is not valid JSON.
     */
    private fun bundledVersion(assetPath: String) = try {
        app.assets.open(assetPath).use { JSONObject(String(it.readBytes(), Charsets.UTF_8)).optString("version") }
    } catch (e: Exception) {
        ""
    }

    private fun bundledFileHash(assetPath: String) = try {
        app.assets.open(assetPath).use { sha256(it.readBytes()) }
    } catch (e: Exception) {
        ""
    }

    /**
     * Any read or parse failure is swallowed, leaving the entries collected so far, or an empty
     * map.
     */
    private fun bundledHashes(): Map<String, String> {
        val out = HashMap<String, String>()
        try {
            app.assets.open("www/android-update/pictures.json").use { input ->
                val files = JSONObject(String(input.readBytes(), Charsets.UTF_8)).optJSONArray("files")
                if (files != null) for (i in 0 until files.length()) {
                    val item = files.getJSONObject(i)
                    out[item.getString("path")] = item.getString("sha256")
                }
            }
        } catch (e: Exception) {
        }
        return out
    }

    /**
     * hashes.json is a flat JSON object mapping picture path to hash; an unreadable file counts as
     * empty, so every picture is compared against the bundled hashes only.
     */
    private fun readDownloadedHashes(): Map<String, String> {
        val file = File(imageDir, "hashes.json")
        if (!file.isFile) return emptyMap()
        return try {
            val obj = JSONObject(file.readText())
            obj.keys().asSequence().associateWith { obj.getString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun getJson(url: String) = JSONObject(String(downloadBytes(url), Charsets.UTF_8))

    /**
     * Returns the first URL that succeeds and otherwise throws the last error; an empty list
     * throws the default "Download failed." exception.
     */
    private fun downloadFirst(urls: List<String>): ByteArray {
        var lastError: Exception = IllegalStateException("Download failed.")
        for (url in urls.distinct()) {
            try { return downloadBytes(url) } catch (e: Exception) { lastError = e }
        }
        throw lastError
    }

    /**
     * Allows 15 s to connect and 60 s per read, follows redirects, treats any status outside
     * 200..299 as a failure reporting the code, and always disconnects.
     */
    private fun downloadBytes(url: String): ByteArray {
        val connection = URL(encodeUrl(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "*/*")
        connection.setRequestProperty("User-Agent", "PictureWorldAndroid/${BuildConfig.VERSION_NAME}")
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("Could not download update ($code).")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun encodeUrl(url: String): String {
        val schemeIndex = url.indexOf("://")
        if (schemeIndex < 0) return url
        val afterScheme = url.substring(schemeIndex + 3)
        val firstSlash = afterScheme.indexOf('/')
        if (firstSlash < 0) return url
        val host = afterScheme.substring(0, firstSlash)
        val path = afterScheme.substring(firstSlash + 1)
        val encodedPath = path.split('/').filter { it.isNotEmpty() }.joinToString("/") { segment ->
            Uri.encode(segment)
        }
        return "${url.substring(0, schemeIndex + 3)}$host/$encodedPath"
    }

    companion object {
        /**
         * Read on every access, so a "pictureworld.contentBase" system property replaces the
         * default base URL at run time.
         */
        val CONTENT_BASE: String
            get() = System.getProperty("pictureworld.contentBase") ?: "https://pictureworld.example/Game/picture_world"
        val UPDATE_BASE: String
            get() = "$CONTENT_BASE/android-update"

        fun shortVersion(value: String) = if (value.length <= 12) value else value.take(12)
        /**
         * Turns backslashes into forward slashes and replaces a literal or percent-encoded
         * ampersand with "and", so names in requests match the names used on disk.
         */
        fun normalizeImagePath(path: String) = path
            .trim()
            .replace('\\', '/')
            .replace("_&_", "_and_")
            .replace("&", "and")
            .replace("%26", "and")

        /**
         * Each replace swaps one exact string and leaves the page unchanged when that string is
         * missing. The native flag script goes after the first <head> only, and the
         * PICTURE_WORLD_NATIVE check stops it being added twice when a page is processed again.
         */
        fun prepareAndroidHtml(source: String): String {
            var out = source
                .replace(
                    """<script src="https://cdn.jsdelivr.net/npm/@supabase/supabase-js@2/dist/umd/supabase.js"></script>""",
                    """<script src="supabase.js"></script>"""
                )
                .replace("<title>Sea Picture Word Adventure</title>", "<title>Picture World</title>")
                .replace(">Picture Word</h2>", ">Picture World</h2>")
                .replace("<h1>Sea Picture Word Adventure</h1>", "<h1>Picture World</h1>")
                .replace(
                    "<p>Standalone Pic → Word app using picture_word_bank and picture_word_progress only.</p>",
                    "<p>Learn pictures across everyday worlds on your phone or tablet.</p>"
                )
                .replace("<body>", "<body class=\"android-app\">")
            if (!out.contains("PICTURE_WORLD_NATIVE")) {
                out = out.replaceFirst(
                    "<head>",
                    "<head>\n<script>window.PICTURE_WORLD_NATIVE=true;" +
                        "window.PICTURE_WORLD_IMAGE_BASE=" +
                        "\"https://appassets.androidplatform.net/assets/www/\";</script>"
                )
            }
            return out
        }

        /**
         * Gives 64 lowercase hex characters, two per digest byte.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /**
         * The extension is lowercased with Locale.US; files with an unknown extension or none at
         * all are served as image/png.
         */
        fun mimeFor(path: String): String = when (path.substringAfterLast('.', "").lowercase(Locale.US)) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "text/javascript"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "image/png"
        }
    }
}
