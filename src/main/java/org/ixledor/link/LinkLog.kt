package org.ixledor.link

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * A tiny persisted link-event log.
 *
 * Each entry is `MM-dd HH:mm:ss.SSS` + text, mirrored to [Log.i] and kept in a bounded ring in
 * memory, also written to `filesDir/link-events.log` so the history survives a process
 * restart; [init] loads the most recent entries back into the ring.
 */
object LinkLog {
    private const val MAX = 600
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayDeque<String>()
    private var file: File? = null

    /** Open the persistent log file once (loads recent history into the ring). */
    @Synchronized
    fun init(ctx: Context) {
        if (file != null) return
        val f = File(ctx.filesDir, "link-events.log")
        file = f
        // A missing or unreadable file leaves the ring as it is; at most MAX lines are loaded, ahead
        // of the entries added before init.
        runCatching { f.readLines().takeLast(MAX).asReversed().forEach(lines::addFirst) }
        while (lines.size > MAX) lines.removeFirst()
    }

    /**
     * For example, "AA:BB:CC:DD:EE" becomes "…DD:EE".
     */
    fun short(addr: String?): String = addr?.takeLast(5)?.let { "…$it" } ?: "?"

    @Synchronized
    fun add(msg: String) {
        val line = "${fmt.format(Date())} $msg"
        Log.i("Tether", "linklog: $msg")
        lines.addLast(line)
        while (lines.size > MAX) lines.removeFirst()
        runCatching {
            // Before init, entries stay in memory only.
            val f = file ?: return
            // Periodically rewrite the file from the ring so it stays bounded.
            if (lines.size % 50 == 0) {
                f.writeText(lines.joinToString("\n", postfix = "\n"))
            } else {
                f.appendText(line + "\n")
            }
        }
    }

    @Synchronized
    fun tail(n: Int = 120): String = lines.toList().takeLast(n).joinToString("\n")
}
