/*
 * Publishes one dynamic shortcut per group chat so the share sheet can offer that chat as a direct
 * target. Each shortcut's id is the group id with a fixed prefix, and its intent opens
 * ShareReceiverActivity with the group id as an extra. `groupIdOf` reverses that id mapping for
 * ShareIntake. Every `push` replaces the whole dynamic set, and an empty usable list clears it.
 * Icons are drawn here, not loaded.
 */
package com.zenvano.store

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlin.math.abs

/**
 * Chat-scoped share targets: a dynamic shortcut per group chat, with
 * the chat share-target category, so the Android share sheet shows a
 * direct-target row of group avatars. Picking one opens
 * ShareReceiverActivity with the group id.
 */
object ShareShortcuts {
    const val CATEGORY = "com.zenvano.store.category.CHAT_SHARE_TARGET"
    const val EXTRA_GROUP_ID = "liquorpro.group_id"
    private const val PREFIX = "chat_"
    private const val MAX = 8

    fun idFor(groupId: String) = PREFIX + groupId
    /**
     * Returns null for null ids, ids without the prefix, and a bare prefix. For example, "chat_42"
     * gives "42".
     */
    fun groupIdOf(shortcutId: String?): String? =
        if (shortcutId != null && shortcutId.startsWith(PREFIX) && shortcutId.length > PREFIX.length)
            shortcutId.substring(PREFIX.length) else null

    /**
     * Replace the direct-target set with [groups] (id, display name),
     * keeping at most [MAX] entries with non-empty id and name.
     */
    fun push(context: Context, groups: List<Pair<String, String>>) {
        try {
            // Filtering happens before `take`, so entries with a blank id or name don't use up any
            // of the eight slots.
            val top = groups.filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.take(MAX)
            if (top.isEmpty()) { clear(context); return }
            // The list order becomes the shortcut rank, with the first group at rank 0.
            val infos = top.mapIndexed { rank, (gid, name) ->
                val intent = Intent(context, ShareReceiverActivity::class.java).apply {
                    // The intent carries no data or text, so ShareIntake's capture returns null.
                    // The receiver then stashes an "open" payload from the group id extra instead.
                    action = Intent.ACTION_VIEW
                    putExtra(EXTRA_GROUP_ID, gid)
                }
                ShortcutInfoCompat.Builder(context, idFor(gid))
                    .setShortLabel(shortLabel(name))
                    .setLongLabel(name)
                    .setIcon(IconCompat.createWithAdaptiveBitmap(avatar(name, gid)))
                    .setCategories(setOf(CATEGORY))
                    .setLongLived(true)
                    .setRank(rank)
                    .setIntent(intent)
                    .build()
            }
            // Dynamic shortcuts missing from `infos` are removed. Any failure is only logged.
            ShortcutManagerCompat.setDynamicShortcuts(context, infos)
        } catch (t: Throwable) {
            Log.w("LiquorProShareIn", "shortcut push fail", t)
        }
    }

    fun clear(context: Context) {
        try { ShortcutManagerCompat.removeAllDynamicShortcuts(context) } catch (t: Throwable) {
            Log.w("LiquorProShareIn", "shortcut clear fail", t)
        }
    }

    /**
     * A 30-character name becomes 24 characters plus "…", which is 25 in all.
     */
    private fun shortLabel(name: String): String =
        if (name.length > 25) name.take(24) + "…" else name

    private fun avatar(name: String, seed: String): Bitmap {
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val palette = intArrayOf(
            0xFF00796B.toInt(), 0xFF7B1FA2.toInt(), 0xFFE91E63.toInt(),
            0xFF1976D2.toInt(), 0xFFE65100.toInt(), 0xFF455A64.toInt()
        )
        val hash = seed.hashCode()
        // `abs(Int.MIN_VALUE)` stays negative and would give a negative index, so it maps to 0. A
        // hash of -7 gives 7 % 6 = 1.
        canvas.drawColor(palette[(if (hash == Int.MIN_VALUE) 0 else abs(hash)) % palette.size])
        // A whitespace-only name passes push's filter and draws "#".
        val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val metrics = paint.fontMetrics
        // The ascent is negative, so subtracting half of ascent plus descent moves the baseline
        // down and centres the glyph vertically.
        canvas.drawText(initial, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, paint)
        return bmp
    }
}
