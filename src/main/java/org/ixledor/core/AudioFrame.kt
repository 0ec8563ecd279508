package org.ixledor.core

/**
 * A wrapped audio frame: one codec byte, a 16-bit big-endian [seq], then the payload.
 */
class AudioFrame(val codec: Int, val seq: Int, val payload: ByteArray) {
    /**
     * Only the low byte of codec and the low 16 bits of seq are written, so a seq of 65536 encodes
     * as 0.
     */
    fun encoded(): ByteArray =
        byteArrayOf(codec.toByte(), (seq ushr 8).toByte(), seq.toByte()) + payload

    companion object {
        const val OPUS = 0x01
        const val PCMU = 0x02
        /** Parses a frame, or returns null if it is malformed or carries an unknown codec. */
        fun parse(b: ByteArray): AudioFrame? {
            if (b.size < 3) return null
            val codec = b[0].toInt() and 0xFF
            if (codec != OPUS && codec != PCMU) return null
            // Masking each byte keeps seq unsigned, so bytes 0x01 0x02 give 258 and the range is 0
            // to 65535.
            val seq = ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
            return AudioFrame(codec, seq, b.copyOfRange(3, b.size))
        }
    }
}
