/*
 * Checks the rules under the share jobs by calling ShareIntake directly, without starting
 * activities. capture builds an ACTION_SEND_MULTIPLE intent and parses what ShareIntake.capture
 * returns as JSON. The tests cover which Uris count as another app's content, the skip reasons and
 * the cap of 20 files, sweeping of old copies in shared_in, and the names used when the provider
 * gives none.
 */
package com.zenvano.store

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the share jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ShareRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun capture(uris: List<Uri>, text: String = "") = JSONObject(ShareIntake.capture(app,
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            .putExtra(Intent.EXTRA_TEXT, text))!!)

    @Test
    fun uriAllowedTakesOnlyOtherAppsContent() {
        val own = "com.zenvano.store"
        // The scheme is compared without regard to case.
        assertTrue(ShareIntake.uriAllowed("CONTENT", "com.other.files", own))
        // A package name that merely starts with the app's own still counts as another app.
        assertTrue(ShareIntake.uriAllowed("content", "com.zenvano.storefront", own))
        assertFalse(ShareIntake.uriAllowed("file", "com.other.files", own))
        assertFalse(ShareIntake.uriAllowed(null, "com.other.files", own))
        assertFalse(ShareIntake.uriAllowed("content", own, own))
        assertFalse(ShareIntake.uriAllowed("content", "com.zenvano.store.files", own))
        // Whitespace, user info, port and case are stripped before the comparison, so this
        // authority still matches the app's own package.
        assertFalse(ShareIntake.uriAllowed("content", " User@COM.Zenvano.Store:8080 ", own))
        // Once user info and port are removed the host is empty, which is rejected.
        assertFalse(ShareIntake.uriAllowed("content", "user@:80", own))
        assertFalse(ShareIntake.uriAllowed("content", null, own))
    }

    @Test
    fun skippedReasonsAndTheTwentyFileCap() {
        val good = (1..21).map { OtherAppFiles.serve(app, "f$it", byteArrayOf(it.toByte())) }
        val payload = capture(listOf(Uri.parse("file:///sdcard/x.txt"),
            OtherAppFiles.serve(app, "gone", null), OtherAppFiles.serve(app, "empty", ByteArray(0))) + good)
        val skipped = payload.getJSONArray("skipped")
        val why = (0 until skipped.length()).map { skipped.getJSONObject(it).getString("why") }
        assertEquals(listOf("yeh rasta nahi liya jata", "padhi nahi ja saki", "padhi nahi ja saki",
            "ek baar me 20 se zyada file nahi"), why)
        // A rejected file Uri is named by its last path segment, a capped one by its whole Uri
        // string.
        assertEquals("x.txt", skipped.getJSONObject(0).getString("name"))
        assertEquals(good[20].toString(), skipped.getJSONObject(3).getString("name"))
        val files = payload.getJSONArray("files")
        assertEquals(20, files.length())
        // Rejected Uris use no index: the first copy is _0_.
        assertTrue(files.getJSONObject(0).getString("path").endsWith("_0_f1"))
        // The empty file's copy is not left behind in shared_in.
        assertFalse(File(app.cacheDir, "shared_in").list()!!.any { it.endsWith("empty") })
    }

    @Test
    fun oldCopiesAreSweptAtTheNextCapture() {
        val dir = File(app.cacheDir, "shared_in").apply { mkdirs() }
        val now = System.currentTimeMillis()
        val old = File(dir, "old").apply { writeText("o"); setLastModified(now - 25 * 3600_000L) }
        // 25 and 23 hours old: the sweep's cutoff lies between them.
        val recent = File(dir, "recent").apply { writeText("r"); setLastModified(now - 23 * 3600_000L) }
        capture(emptyList(), "text")
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    @Test
    fun fallbackNameWhenTheProviderGivesNone() {
        val files = capture(listOf(OtherAppFiles.serve(app, "a", byteArrayOf(1), null, "image/png"),
            OtherAppFiles.serve(app, "b", byteArrayOf(2), null))).getJSONArray("files")
        // Fallback names count from 1, while copy paths count from 0, and take their extension
        // from the MIME type. With no type the name ends in .bin and the MIME type is
        // application/octet-stream.
        assertEquals("share_1.png", files.getJSONObject(0).getString("name"))
        assertEquals("share_2.bin", files.getJSONObject(1).getString("name"))
        assertEquals("application/octet-stream", files.getJSONObject(1).getString("mime"))
    }
}
