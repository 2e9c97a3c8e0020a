/*
 * Checks ContentUpdateManager's companion helpers: hashing, MIME lookup by extension, image path
 * normalising and the rewrite of the site page into the Android page. The class has no Robolectric
 * runner, so these helpers run on the plain JVM.
 */
package com.rensaza.pictureworld

import com.rensaza.pictureworld.ContentUpdateManager.Companion.mimeFor
import com.rensaza.pictureworld.ContentUpdateManager.Companion.normalizeImagePath
import com.rensaza.pictureworld.ContentUpdateManager.Companion.prepareAndroidHtml
import com.rensaza.pictureworld.ContentUpdateManager.Companion.sha256
import org.junit.Assert.assertEquals
import org.junit.Test

class ContentUpdateManagerTest {
    @Test
    fun sha256IsLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256("abc".toByteArray()))
    }

    @Test
    fun mimeForEachKindOfFile() {
        // Extensions match regardless of case, as a.JPEG shows, and a path with no extension falls
        // back to image/png.
        val expected = mapOf(
            "index.htm" to "text/html", "a.css" to "text/css", "a.js" to "text/javascript",
            "a.json" to "application/json", "a.svg" to "image/svg+xml", "a.webp" to "image/webp", "a.gif" to "image/gif",
            "a.jpg" to "image/jpeg", "a.JPEG" to "image/jpeg", "a.png" to "image/png", "noext" to "image/png"
        )
        // The path is the assertion message, so a failure names the file that got the wrong type.
        expected.forEach { (path, mime) -> assertEquals(path, mime, mimeFor(path)) }
    }

    @Test
    fun normalizeImagePathSpellsOutAmpersands() {
        // Surrounding spaces are trimmed, backslashes become slashes and & becomes "and". The
        // encoded %26 counts as an ampersand, and a bare & between letters also becomes "and",
        // giving rockandroll.
        assertEquals("images/salt_and_pepper.png", normalizeImagePath(" images\\salt_&_pepper.png "))
        assertEquals("images/fish_and_chips.png", normalizeImagePath("images/fish_%26_chips.png"))
        assertEquals("images/rockandroll.png", normalizeImagePath("images/rock&roll.png"))
    }

    @Test
    fun prepareAndroidHtmlRenamesThePageAndAddsTheNativeScriptOnce() {
        val site = "<html><head><title>Sea Picture Word Adventure</title>" +
            """<script src="https://cdn.jsdelivr.net/npm/@supabase/supabase-js@2/dist/umd/supabase.js"></script></head><body>""" +
            "<h1>Sea Picture Word Adventure</h1><h2>Picture Word</h2>" +
            "<p>Standalone Pic → Word app using picture_word_bank and picture_word_progress only.</p></body></html>"
        val prepared = prepareAndroidHtml(site)
        // The rewrite puts a script setting the native flag and image base right after head. It
        // renames the title and both headings, points the remote script at a local supabase.js,
        // adds the android-app class to body and replaces the description.
        assertEquals(
            "<html><head>\n<script>window.PICTURE_WORLD_NATIVE=true;window.PICTURE_WORLD_IMAGE_BASE=" +
                "\"https://appassets.androidplatform.net/assets/www/\";</script><title>Picture World</title>" +
                """<script src="supabase.js"></script></head><body class="android-app">""" +
                "<h1>Picture World</h1><h2>Picture World</h2>" +
                "<p>Learn pictures across everyday worlds on your phone or tablet.</p></body></html>",
            prepared
        )
        // A second pass leaves the page unchanged, so preparing an already prepared page never
        // adds the script twice.
        assertEquals(prepared, prepareAndroidHtml(prepared))
    }
}
