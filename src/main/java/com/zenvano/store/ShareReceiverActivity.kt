package com.zenvano.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invisible trampoline for the Android share/send sheet and the chat
 * shortcuts (see ShareShortcuts): grab the payload (files + the chosen
 * chat's groupId when the tap was a shortcut), stash it, start
 * MainActivity with the cue, and finish.
 */
class ShareReceiverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Large files from a slow provider take long to copy, so the copy runs off the main thread.
        Thread { handle(intent) }.start()
    }

    /**
     * A new share delivered to a running instance is handled exactly like the first one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Thread { handle(intent) }.start()
    }

    private fun handle(incoming: Intent?) {
        var stashed = false
        try {
            stashed = ShareIntake.captureAndStore(this, incoming)
            // Nothing captured but a group id is present: still stash an
            // "open" payload so the app routes into that chat.
            if (!stashed) {
                // A chat shortcut sends ACTION_VIEW with no data and no text, so capture returns
                // null. This fallback keeps the chosen chat.
                val gid = incoming?.getStringExtra(ShareShortcuts.EXTRA_GROUP_ID)
                if (!gid.isNullOrEmpty()) {
                    getSharedPreferences(ShareIntake.PREFS, MODE_PRIVATE)
                        .edit().putString(ShareIntake.KEY_PENDING, JSONObject()
                            .put("at", System.currentTimeMillis())
                            .put("action", "open")
                            .put("text", "")
                            .put("subject", "")
                            .put("files", JSONArray())
                            .put("skipped", JSONArray())
                            .put("groupId", gid)
                            .toString())
                        .commit()
                    stashed = true
                }
            }
        } catch (t: Throwable) {
            Log.w("LiquorProShareIn", "receive fail", t)
        }

        // MainActivity is launched even when nothing was stashed or an error was logged. The cue
        // extra is set only when a payload was actually stored.
        val launch = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // one over it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK)
            if (stashed) putExtra("liquorpro.share_in", true)
        }
        runOnUiThread {
            try { startActivity(launch) } catch (t: Throwable) {
                Log.w("LiquorProShareIn", "open fail", t)
            }
            // The activity always finishes, even when the launch fails, so the trampoline never
            // stays on screen.
            finish()
        }
    }
}
