package org.ixledor.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.provider.BlockedNumberContract
import android.provider.BlockedNumberContract.BlockedNumbers
import android.util.Log
import org.ixledor.core.numberKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Block list + mute list. Blocks go to the system BlockedNumberProvider when it is available;
 * **every system read and write is guarded** so a refusal never crashes. Tether also keeps its
 * *own* block list (SharedPreferences), which is merged with the system one on read.
 */
class Lists(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("lists", Context.MODE_PRIVATE)

    /** True when the user can block numbers and the system block provider can be queried. */
    fun systemAvailable(): Boolean = runCatching {
        // A null cursor counts as unavailable. A non-null cursor is closed at once, since only its
        // presence matters.
        BlockedNumberContract.canCurrentUserBlockNumbers(ctx) &&
            ctx.contentResolver.query(
                BlockedNumbers.CONTENT_URI, arrayOf(BlockedNumbers.COLUMN_ID), null, null, null,
            ).let { it != null && run { it.close(); true } }
    }.getOrDefault(false)

    /** System block list merged with Tether's own list, de-duplicated by canonical key. */
    fun blocked(): List<String> {
        // Insertion order keeps system entries first. putIfAbsent keeps the first display form per
        // key, so the system spelling wins over Tether's own.
        val seen = linkedMapOf<String, String>() // key -> display number
        if (systemAvailable()) {
            runCatching {
                ctx.contentResolver.query(
                    BlockedNumbers.CONTENT_URI, arrayOf(BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
                    null, null, null,
                )?.use { c -> while (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() }?.let { seen.putIfAbsent(numberKey(it), it) } }
            }.onFailure { Log.w(TAG, "block list unreadable: ${it.message}") }
        }
        ownBlocked().forEach { seen.putIfAbsent(numberKey(it), it) }
        return seen.values.toList()
    }

    /** Is this number blocked (our own list, OR the system provider)? */
    fun isBlocked(number: String): Boolean {
        // Blank numbers are never blocked.
        if (number.isBlank()) return false
        val key = numberKey(number)
        // The own list is checked first, so a match there never queries the provider.
        if (ownBlocked().any { numberKey(it) == key }) return true
        return runCatching {
            systemAvailable() && BlockedNumberContract.isBlocked(ctx, number)
        }.getOrDefault(false)
    }

    /**
     * Block/unblock. Written to the system provider if available, and always to Tether's own list.
     * Returns "system" when the system write succeeded, otherwise "tether".
     */
    fun setBlocked(number: String, on: Boolean): String {
        val key = numberKey(number)
        // A number that normalizes to an empty key writes nothing anywhere.
        if (key.isEmpty()) return "error: empty number"
        var landed = "tether"
        // Guarded: a refused system write must degrade to our own list, never crash.
        if (systemAvailable()) {
            runCatching {
                if (on) {
                    // Skips the insert when the provider already blocks the number, avoiding a
                    // duplicate row.
                    if (!BlockedNumberContract.isBlocked(ctx, number)) {
                        val values = ContentValues().apply { put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number) }
                        ctx.contentResolver.insert(BlockedNumbers.CONTENT_URI, values)
                    }
                } else {
                    // Delete by normalized key — the stored row may be formatted differently
                    // from the number asked to unblock. Match loosely.
                    ctx.contentResolver.query(
                        BlockedNumbers.CONTENT_URI,
                        arrayOf(BlockedNumbers.COLUMN_ID, BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
                        null, null, null,
                    )?.use { c ->
                        while (c.moveToNext()) {
                            val stored = c.getString(1) ?: ""
                            if (numberKey(stored) == key)
                                ctx.contentResolver.delete(
                                    BlockedNumbers.CONTENT_URI, "${BlockedNumbers.COLUMN_ID} = ?",
                                    arrayOf(c.getLong(0).toString()),
                                )
                        }
                    }
                }
                landed = "system"
            }.onFailure { Log.w(TAG, "system block list refused (${it.message}); using Tether's own list") }
        }
        // Tether's own list is kept in step either way.
        val list = ownBlocked().filter { numberKey(it) != key }.toMutableList()
        // Every entry with the same key was dropped above, so the list holds at most one form per
        // key and unblocking clears all formats.
        if (on) list += number
        // apply() persists asynchronously, but later reads through prefs see the new value
        // immediately.
        prefs.edit().putString("blocked", JSONArray(list).toString()).apply()
        return landed
    }

    private fun ownBlocked(): List<String> = runCatching {
        // Missing or malformed JSON yields an empty list instead of throwing.
        val a = JSONArray(prefs.getString("blocked", "[]"))
        (0 until a.length()).map { a.getString(it) }
    }.getOrDefault(emptyList())

    /** Muted conversations (thread ids) — a separate Tether list (no system equivalent). */
    fun muted(): List<Long> = runCatching {
        val a = JSONArray(prefs.getString("muted", "[]"))
        (0 until a.length()).map { a.getLong(it) }
    }.getOrDefault(emptyList())

    fun isMuted(thread: Long) = muted().contains(thread)

    fun setMuted(thread: Long, on: Boolean) {
        // Filtering first keeps each thread id at most once.
        val list = muted().filter { it != thread }.toMutableList()
        if (on) list += thread
        prefs.edit().putString("muted", JSONArray(list).toString()).apply()
    }

    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("blocked", JSONArray(blocked()))
        .put("muted", JSONArray(muted()))
        .put("system", systemAvailable())

    companion object { const val TAG = "Tether" }
}
