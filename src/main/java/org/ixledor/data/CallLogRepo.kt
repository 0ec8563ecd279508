/*
 * Reads, deletes, inserts into and watches the system call log through the content resolver,
 * turning each row into a CallEntry whose SIM field is resolved by SimRepo. since() serves both a
 * first load of the newest rows and later loads past an _id watermark, and returns oldest first in
 * both cases. Missing permissions are logged or swallowed rather than thrown, so callers get empty
 * lists or -1. observe() registers at most one observer per instance.
 */
package org.ixledor.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.util.Log
import org.ixledor.core.CallEntry
import org.ixledor.data.Lists.Companion.TAG

/** System call log (CallLog.Calls). */
class CallLogRepo(private val ctx: Context, private val subs: SimRepo) {

    /** Oldest first. since is an _id watermark; without one, the newest `cap` entries are returned. */
    fun since(since: Long, cap: Int = 1000): List<CallEntry> {
        val out = mutableListOf<CallEntry>()
        val proj = arrayOf("_id", "number", "name", "date", "duration", "type", "subscription_id")
        // Without a watermark the query sorts newest first, so the limit keeps the latest rows;
        // with cap 1000 and 5000 rows, the 1000 highest _ids are returned.
        val (sel, args, order) = if (since <= 0)
            Triple(null, null, "_id DESC")
        else
            Triple("_id > ?", arrayOf(since.toString()), "_id ASC")
        try {
            // Selection, arguments, sort order and limit all travel in one query-args Bundle; null
            // selection parts are simply left out.
            val q = Bundle().apply {
                sel?.let { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, it) }
                args?.let { putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, it) }
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order)
                putInt(ContentResolver.QUERY_ARG_LIMIT, cap)
            }
            ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, proj, q, null)?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the order of proj, and a null number becomes an empty
                    // string.
                    out += CallEntry(
                        id = c.getLong(0),
                        num = c.getString(1) ?: "",
                        name = c.getString(2),
                        date = c.getLong(3),
                        dur = c.getInt(4),
                        type = c.getInt(5),
                        sub = subs.subForAccountId(c.getString(6)),
                    )
                }
            }
        } catch (_: SecurityException) {
            // A refused query leaves out empty, so the caller sees no entries rather than an
            // exception.
            Log.w(TAG, "no call log permission")
        }
        // Reversing the descending branch restores oldest-first order, matching the ascending
        // branch.
        return if (since <= 0) out.reversed() else out
    }

    /** Remove from the real call log (null ids = all). Returns rows deleted. */
    fun delete(ids: List<Long>?): Int = try {
        // A null list deletes every row. Otherwise ids are deleted in IN clauses of at most 200,
        // and the counts are summed; 450 ids make three deletes.
        if (ids == null) ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
        else ids.chunked(200).sumOf { chunk ->
            ctx.contentResolver.delete(CallLog.Calls.CONTENT_URI, "_id IN (${chunk.joinToString(",")})", null)
        }
    } catch (e: Throwable) {
        // Catch broadly so a refused delete degrades to -1 instead of crashing.
        Log.w(TAG, "call log delete refused: ${e.message}"); -1
    }

    /**
     * Any failure, including a missing permission, yields an empty list; ids come back ascending.
     */
    fun allIds(): List<Long> = try {
        ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf("_id"), null, null, "_id ASC")?.use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    /** Test seam: write one call-log entry straight into the real log. */
    fun insertTest(num: String): Long = try {
        val values = ContentValues().apply {
            put("number", num)
            put("type", CallLog.Calls.MISSED_TYPE)
            put("date", System.currentTimeMillis())
            put("duration", 0)
            put("new", 0)
        }
        // The new row id is parsed from the last segment of the returned URI, or is -1 when no URI
        // comes back or the segment is not numeric.
        ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)?.lastPathSegment?.toLongOrNull() ?: -1
    } catch (e: Throwable) {
        Log.w(TAG, "call log insert refused: ${e.message}"); -1
    }

    /** Observe the call log (real dialer writes too). Requires READ_CALL_LOG. */
    fun observe(onChange: () -> Unit) {
        // This early return keeps repeated calls from registering a second observer.
        if (observer != null) return
        // Change callbacks are delivered on the main thread.
        val h = Handler(Looper.getMainLooper())
        val o = object : ContentObserver(h) { override fun onChange(selfChange: Boolean) = onChange() }
        observer = o
        try {
            // notifyForDescendants is true, so changes to individual row URIs also trigger
            // onChange.
            ctx.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, o)
        } catch (_: SecurityException) { }
    }

    private var observer: ContentObserver? = null
}
