/*
 * Shows a share payload as the text of a single TextView, for the first launch intent and for
 * later intents delivered to the running instance. Only an intent carrying the liquorpro.share_in
 * flag makes it take the pending payload.
 */
package com.zenvano.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * The app's start. The manifest shows LaunchTheme while it launches; once started it applies
 * NormalTheme. When ShareReceiverActivity cues it, it takes the stashed share payload and shows it.
 */
class MainActivity : Activity() {
    private lateinit var payload: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is built with NormalTheme, not the launch theme.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        payload = TextView(this)
        setContentView(payload)
        showShare(intent)
    }

    /** ShareReceiverActivity reuses a running instance with CLEAR_TOP and SINGLE_TOP. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        showShare(intent)
    }

    private fun showShare(intent: Intent?) {
        if (intent?.getBooleanExtra("liquorpro.share_in", false) != true) return
        // A null from takePending leaves the current text as it is.
        ShareIntake.takePending(this)?.let { payload.text = it }
    }
}
