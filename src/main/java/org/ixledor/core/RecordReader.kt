package org.ixledor.core

import kotlin.math.max

/** Reassembles records from a byte stream — writes may arrive split or
 *  coalesced, so bytes must be re-framed on receive. */
class RecordReader {
    private var buf = ByteArray(4096)
    private var start = 0
    private var end = 0

    /** Bytes appended but not yet consumed as records. */
    val pendingBytes: Int get() = end - start

    /** Appends received bytes, growing the buffer as needed. */
    fun append(data: ByteArray, off: Int = 0, len: Int = data.size) {
        // The tail is full: slide unconsumed bytes to the front, growing first only if they still
        // won't fit.
        if (end + len > buf.size) {
            val avail = end - start
            // For example, with 4000 pending bytes and 200 new ones in a 4096 buffer, it grows to
            // 8192.
            if (avail + len > buf.size) buf = buf.copyOf(max(buf.size * 2, avail + len))
            System.arraycopy(buf, start, buf, 0, avail)
            start = 0
            end = avail
        }
        System.arraycopy(data, off, buf, end, len)
        end += len
    }

    /** Returns the next complete record, or null when more bytes are
     *  needed. A zero-length record is a framing error. */
    @Throws(FramingException::class)
    fun next(): Record? {
        if (end - start < 2) return null
        val n = ((buf[start].toInt() and 0xFF) shl 8) or (buf[start + 1].toInt() and 0xFF)
        // A length of zero cannot hold even the kind byte.
        if (n == 0) throw FramingException("zero-length record")
        // An incomplete record consumes nothing; the same header is read again after more bytes
        // arrive.
        if (end - start < 2 + n) return null
        val kind = buf[start + 2].toInt() and 0xFF
        // Copied out because later appends overwrite this buffer region.
        val body = buf.copyOfRange(start + 3, start + 2 + n)
        start += 2 + n
        // Resetting to the front when empty lets later appends avoid the compaction copy.
        if (start == end) { start = 0; end = 0 }
        return Record(kind, body)
    }

    /** All complete records buffered so far. */
    @Throws(FramingException::class)
    fun drain(): List<Record> {
        val out = mutableListOf<Record>()
        // A FramingException propagates, and the bad header is not skipped, so later calls throw
        // again.
        while (true) out += next() ?: return out
    }
}
