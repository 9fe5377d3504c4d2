package com.zenvano.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Share intake stash.
 *
 * When LiquorPro is opened from the Android share/send sheet
 * (ACTION_SEND / ACTION_SEND_MULTIPLE) or via ACTION_VIEW, the shared
 * bytes are copied into the app-private cache right away.
 *
 * The capture result is a JSON string stashed in SharedPreferences
 * until it is taken with [takePending].
 */
object ShareIntake {
    const val PREFS = "liquorpro_share_in"
    const val KEY_PENDING = "pending"
    private const val DIR = "shared_in"
    private const val MAX_FILES = 20
    /**
     * 100 MiB, or 104,857,600 bytes. A copy stops once it passes this, so a recorded size above it
     * marks a truncated file.
     */
    private const val MAX_BYTES = 100L * 1024 * 1024
    /**
     * 24 h, or 86,400,000 ms. Cached copies older than this are deleted at the start of a later
     * capture.
     */
    private const val KEEP_MS = 24L * 60 * 60 * 1000
    private const val TAG = "LiquorProShareIn"

    /**
     * Build the JSON description of one share intent. Returns null if
     * the intent carried nothing usable. `{at, action, text, subject,
     * files:[…], skipped:[…], shortcutId?, groupId?}`.
     *
     * shortcutId/groupId arrive from a chat-scoped dynamic shortcut
     * (see ShareShortcuts).
     */
    fun capture(context: Context, intent: Intent?): String? {
        if (intent == null) return null
        val action = intent.action ?: return null

        // Collect the incoming item Uris. ACTION_VIEW carries one Uri in
        // the intent data.
        val uris = when (action) {
            Intent.ACTION_SEND_MULTIPLE -> readStreamList(intent)
            Intent.ACTION_SEND -> listOfNotNull(readStream(intent))
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            else -> emptyList()
        }
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty().trim()
        val subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)?.toString().orEmpty().trim()
        // Chat context: the intent shortcut id, or else the shortcut id
        // built from a dedicated group id extra.
        val shortcutId = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
            ?: intent.getStringExtra(ShareShortcuts.EXTRA_GROUP_ID)?.let {
                // This maps the group id to "chat_<id>" so groupIdOf can recover it below. An
                // explicit shortcut id in the intent wins over the group extra.
                ShareShortcuts.idFor(it)
            }

        // Nothing to carry.
        if (uris.isEmpty() && text.isEmpty()) return null

        // The sweep runs only when there is something to capture, and before this capture writes
        // its own copies.
        sweepOld(context)

        val files = JSONArray()
        val skipped = JSONArray()
        fun reason(name: String, why: String) =
            JSONObject().put("name", name).put("why", why)

        for (uri in uris) {
            // Only content:// Uris from providers other than this app.
            if (!uriAllowed(uri.scheme, uri.authority, context.packageName)) {
                skipped.put(reason(uri.lastPathSegment ?: "file",
                    "yeh rasta nahi liya jata"))
                continue
            }
            // Skip any ContentProvider that resolves to this app's own package.
            val providerPackage = try {
                context.packageManager.resolveContentProvider(
                    uri.authority?.substringAfterLast('@').orEmpty(), 0)?.packageName
            } catch (_: Throwable) { null }
            if (providerPackage == context.packageName) {
                skipped.put(reason(uri.lastPathSegment ?: "file",
                    "yeh rasta nahi liya jata"))
                continue
            }
            // Only successful copies count toward the 20. Rejected or unreadable Uris use no slot,
            // and every Uri after the cap is listed as skipped.
            if (files.length() >= MAX_FILES) {
                skipped.put(reason(uri.toString(), "ek baar me 20 se zyada file nahi"))
                continue
            }
            // The index is the count of files copied so far, so a failed copy leaves its index for
            // the next Uri.
            val copied = try { copyIn(context, uri, files.length()) } catch (t: Throwable) {
                Log.w(TAG, "copy fail: $uri", t); null
            }
            if (copied == null) {
                skipped.put(reason(uri.toString(), "padhi nahi ja saki")); continue
            }
            // copyIn stops after the first read that passes MAX_BYTES, so a size above it means a
            // partial copy. That partial file is deleted.
            if (copied.optLong("size") > MAX_BYTES) {
                File(copied.optString("path")).delete()
                skipped.put(reason(copied.optString("name"), "100 MB se badi")); continue
            }
            files.put(copied)
        }

        // Nothing survived the copy and there was no text either.
        if (files.length() == 0 && text.isEmpty()) return null

        val out = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("action", action)
            .put("text", text)
            .put("subject", subject)
            .put("files", files)
            .put("skipped", skipped)
        // groupId is added only when the shortcut id is "chat_" followed by at least one
        // character.
        if (!shortcutId.isNullOrEmpty()) {
            out.put("shortcutId", shortcutId)
            ShareShortcuts.groupIdOf(shortcutId)?.let { out.put("groupId", it) }
        }
        return out.toString()
    }

    /**
     * True iff scheme is case-insensitively "content", the authority is
     * non-null and, trimmed, lowercased and with the last-`@` userinfo and
     * `:` port stripped, non-empty and neither this app's own package nor
     * an authority under it.
     */
    @JvmStatic
    fun uriAllowed(scheme: String?, authority: String?, ownPackage: String): Boolean {
        if (scheme == null || !scheme.equals("content", ignoreCase = true)) return false
        val auth = authority?.trim()?.lowercase() ?: return false
        // For example, "User@Host:8080" is lowercased, stripped to "host", and then compared.
        val host = auth.substringAfterLast('@').substringBefore(':')
        if (host.isEmpty()) return false
        val own = ownPackage.lowercase()
        // With own package "com.zenvano.store", "com.zenvano.store.files" is rejected.
        // "com.zenvano.storefront" passes, because the dot is required.
        return host != own && !host.startsWith("$own.")
    }

    /** Capture + persist in one call. Returns true when something was stashed. */
    fun captureAndStore(context: Context, intent: Intent?): Boolean {
        val json = capture(context, intent) ?: return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING, json).commit()
        return true
    }

    /** Take (and clear) the pending payload, if any. */
    fun takePending(context: Context): String? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = sp.getString(KEY_PENDING, null)
        // The key is cleared right after reading, so a payload is returned once. Later calls get
        // null until the next capture.
        if (json != null) sp.edit().remove(KEY_PENDING).commit()
        return json
    }

    /**
     * The typed overload exists from API 33. Older releases only have the deprecated untyped one.
     */
    private fun readStream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

    private fun readStreamList(intent: Intent): List<Uri> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
            ?: emptyList()

    private fun copyIn(context: Context, uri: Uri, index: Int): JSONObject? {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: guessMime(uri.lastPathSegment ?: "")
        val name = displayName(context, uri) ?: fallbackName(index, mime)
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        // The millis and index prefix keeps names distinct when two shares have the same display
        // name, as in "<millis>_0_photo.jpg".
        val dest = File(dir, "${System.currentTimeMillis()}_${index}_${sanitize(name)}")
        val input = resolver.openInputStream(uri) ?: return null
        var size = 0L
        input.use { ins ->
            FileOutputStream(dest).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf); if (n <= 0) break
                    out.write(buf, 0, n); size += n
                    // At most MAX_BYTES plus one 64 KiB buffer ever reaches the disk.
                    if (size > MAX_BYTES) break   // stop early — skipped-over-100MB check reads this
                }
            }
        }
        // An empty stream counts as unreadable. Its file is removed, and the caller reports it as
        // skipped.
        if (size == 0L) { dest.delete(); return null }
        return JSONObject()
            .put("path", dest.absolutePath)
            .put("name", name)
            .put("mime", mime ?: "application/octet-stream")
            .put("size", size)
    }

    private fun displayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The result is null when the provider has no display-name column or returns no
                // rows.
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            }
    } catch (_: Throwable) { null }

    private fun fallbackName(index: Int, mime: String?): String {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime ?: "") ?: "bin"
        // Names are 1-based, so index 0 with "image/png" gives "share_1.png". An unknown mime
        // gives ".bin".
        return "share_${index + 1}.$ext"
    }

    private fun guessMime(name: String): String? {
        // "a.tar.gz" gives "gz". A name with no dot gives null.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    private fun sanitize(raw: String): String {
        // "../a b.pdf" becomes ".._a_b.pdf", and trimming the leading dots leaves "_a_b.pdf".
        // takeLast keeps the end, so the extension survives the 80-character limit.
        val cleaned = raw.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.')
        return (if (cleaned.isBlank()) "file" else cleaned).takeLast(80)
    }

    /**
     * Sweep errors are logged and swallowed so that capture still proceeds.
     */
    private fun sweepOld(context: Context) {
        try {
            val dir = File(context.cacheDir, DIR)
            if (!dir.isDirectory) return
            val cutoff = System.currentTimeMillis() - KEEP_MS
            dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
        } catch (t: Throwable) { Log.w(TAG, "sweep fail", t) }
    }
}
