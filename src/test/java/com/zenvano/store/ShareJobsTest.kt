/*
 * Runs each share job end to end under Robolectric. deliver starts ShareReceiverActivity, pumps
 * the main looper until the background copy has finished the receiver, and returns the intent it
 * started MainActivity with. open then starts a fresh MainActivity with that intent and parses the
 * TextView's text as the JSON payload. The tests share ShareIntake's stash and the app's dynamic
 * shortcuts, so each one leaves the stash emptied by its own take.
 */
package com.zenvano.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job as the app runs it: an intent to ShareReceiverActivity, then the MainActivity it starts. */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands [intent] to ShareReceiverActivity and returns the intent it starts MainActivity with. */
    private fun deliver(intent: Intent): Intent {
        val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // The copy runs on its own thread, which then finishes the receiver on the main thread.
        val deadline = System.currentTimeMillis() + 10_000
        // The 10 second deadline stops a receiver that never finishes from hanging the test; the
        // assertion below then fails it.
        while (!receiver.isFinishing && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(receiver.isFinishing)
        // Every delivery, even one with nothing usable, is expected to end by starting
        // MainActivity.
        return shadowOf(receiver).nextStartedActivity.also {
            assertEquals(MainActivity::class.java.name, it.component?.className)
        }
    }

    /**
     * MainActivity sets its TextView as the content view, so it is the first child of
     * android.R.id.content.
     */
    private fun shown(main: Activity) =
        (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    /** Starts MainActivity with [launch] and returns the payload that it shows. */
    private fun open(launch: Intent) =
        JSONObject(shown(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()))

    private fun send(vararg extras: Pair<String, String>) =
        Intent(Intent.ACTION_SEND).apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    @Test
    fun launcherStartsMainActivityWhichTakesNothingUncued() {
        // Stashed directly, without the receiver, so the intent carries no cue extra.
        ShareIntake.captureAndStore(app, send(Intent.EXTRA_TEXT to "waiting"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The launcher intent lacks the liquorpro.share_in flag, so nothing is taken and the text
        // stays empty; the stash is still there for the take below.
        assertEquals("", shown(main))
        assertEquals("waiting", JSONObject(ShareIntake.takePending(app)!!).getString("text"))
    }

    @Test
    fun shareOneFileThenSeveral() {
        val photo = OtherAppFiles.serve(app, "p", "jpeg!".toByteArray(), "photo.jpg", "image/jpeg")
        val launch = deliver(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo))
        assertTrue(launch.getBooleanExtra("liquorpro.share_in", false))
        // The bytes are read off the main thread.
        assertNotSame(Looper.getMainLooper().thread, OtherAppFiles.readOn)
        val file = open(launch).getJSONArray("files").getJSONObject(0)
        assertEquals("photo.jpg", file.getString("name"))
        assertEquals("image/jpeg", file.getString("mime"))
        // 5 is the byte count of "jpeg!".
        assertEquals(5, file.getLong("size"))
        val copy = File(file.getString("path"))
        assertEquals(File(app.cacheDir, "shared_in"), copy.parentFile)
        assertEquals("jpeg!", copy.readText())
        // MainActivity's take emptied the stash, so a second take finds nothing.
        assertNull(ShareIntake.takePending(app))

        val doc = OtherAppFiles.serve(app, "d", "pdf".toByteArray(), "a b.pdf", "application/pdf")
        val several = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, doc))
        val files = open(deliver(several)).getJSONArray("files")
        assertEquals(2, files.length())
        // The second copy carries index 1, and the space in "a b.pdf" has become an underscore.
        assertTrue(files.getJSONObject(1).getString("path").endsWith("_1_a_b.pdf"))
    }

    @Test
    fun shareTextWithSubject() {
        val payload = open(deliver(send(Intent.EXTRA_TEXT to " look here ", Intent.EXTRA_SUBJECT to "Offer")))
        // The text is trimmed of its surrounding spaces.
        assertEquals("look here", payload.getString("text"))
        assertEquals("Offer", payload.getString("subject"))
        // The files array is present even when nothing was streamed.
        assertEquals(0, payload.getJSONArray("files").length())
    }

    @Test
    fun openContentUriWithTheApp() {
        val list = OtherAppFiles.serve(app, "l", "a,b".toByteArray(), "list.csv", "text/csv")
        val payload = open(deliver(Intent(Intent.ACTION_VIEW, list)))
        // A VIEW intent with a data Uri is recorded with its action and copied like a shared file.
        assertEquals(Intent.ACTION_VIEW, payload.getString("action"))
        assertEquals("list.csv", payload.getJSONArray("files").getJSONObject(0).getString("name"))
    }

    @Test
    fun shareIntoChatByShortcutIdOrGroupExtra() {
        // The shortcut id wins over the group extra.
        val byShortcut = open(deliver(send(Intent.EXTRA_TEXT to "hi",
            Intent.EXTRA_SHORTCUT_ID to "chat_g1", ShareShortcuts.EXTRA_GROUP_ID to "g9")))
        assertEquals("chat_g1", byShortcut.getString("shortcutId"))
        // The group id is read off the shortcut id by dropping its chat_ prefix.
        assertEquals("g1", byShortcut.getString("groupId"))
        val byGroup = open(deliver(send(Intent.EXTRA_TEXT to "hi", ShareShortcuts.EXTRA_GROUP_ID to "g2")))
        // Without a shortcut id, one is built by putting chat_ before the group extra.
        assertEquals("chat_g2", byGroup.getString("shortcutId"))
        assertEquals("g2", byGroup.getString("groupId"))
    }

    @Test
    fun tapChatShortcutOpensThatChat() {
        ShareShortcuts.push(app, listOf("g7" to "Night shift"))
        val tap = ShortcutManagerCompat.getDynamicShortcuts(app).single().intent
        val payload = open(deliver(tap))
        // Tapping a pushed shortcut delivers its intent with no content, and the payload's action
        // is "open".
        assertEquals("open", payload.getString("action"))
        assertEquals("g7", payload.getString("groupId"))
    }

    @Test
    fun pushChatShareTargetsThenEmptyAndClear() {
        // The first pair has an empty id and the second an empty name; both are expected to be
        // dropped, leaving nine groups for eight slots.
        val groups = listOf("" to "No id", "g0" to "") + (1..9).map { "g$it" to "Group $it" }
        ShareShortcuts.push(app, groups)
        val pushed = ShortcutManagerCompat.getDynamicShortcuts(app).sortedBy { it.rank }
        assertEquals((1..8).map { "chat_g$it" }, pushed.map { it.id })
        // Ranks follow list order from 0, so g1 through g8 are kept and g9 is left out.
        assertEquals((0..7).toList(), pushed.map { it.rank })
        pushed.forEach {
            assertEquals(setOf(ShareShortcuts.CATEGORY), it.categories)
            assertEquals(ShareReceiverActivity::class.java.name, it.intent.component?.className)
            assertEquals(ShareShortcuts.groupIdOf(it.id), it.intent.getStringExtra(ShareShortcuts.EXTRA_GROUP_ID))
        }
        // A list with nothing usable removes every dynamic shortcut instead of keeping the
        // previous set.
        ShareShortcuts.push(app, listOf("" to ""))
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
        ShareShortcuts.push(app, groups)
        ShareShortcuts.clear(app)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
    }

    @Test
    fun nothingUsableStashesNothingAndStartsMainUncued() {
        // Null bytes: the Uri points at a file that was never written.
        val unreadable = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, OtherAppFiles.serve(app, "gone", null))
        for (intent in listOf(send(Intent.EXTRA_SUBJECT to "only"), unreadable)) {
            // Neither intent yields a payload, so MainActivity is started without the cue and
            // nothing is stashed.
            assertFalse(deliver(intent).hasExtra("liquorpro.share_in"))
            assertNull(ShareIntake.takePending(app))
        }
    }

    @Test
    fun shareWhileMainActivityRunsReachesItThroughNewIntent() {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // newIntent drives onNewIntent on the running instance, which reads the new cue and takes
        // the payload.
        main.newIntent(deliver(send(Intent.EXTRA_TEXT to "later")))
        assertEquals("later", JSONObject(shown(main.get())).getString("text"))
    }
}
