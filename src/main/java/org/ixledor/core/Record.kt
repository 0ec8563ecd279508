package org.ixledor.core

/**
 * One wire record: `[length : u16 be][kind : u8][body]`. `length`
 * counts `kind` plus `body`. [kind] is unsigned (0..255).
 */
class Record(val kind: Int, val body: ByteArray) {
    /** Encodes the full wire record. */
    fun encoded(): ByteArray {
        // The length field also counts the kind byte, so 1 + 65534 = 65535 is the largest value a
        // u16 holds.
        require(body.size <= 65534) { "record body too large" }
        val n = 1 + body.size
        val out = ByteArray(2 + n)
        // For example, a 300-byte body gives n = 301, written as 0x01 0x2D.
        out[0] = (n ushr 8).toByte()
        out[1] = (n and 0xFF).toByte()
        out[2] = kind.toByte()
        System.arraycopy(body, 0, out, 3, body.size)
        return out
    }

    /**
     * Arrays compare by identity, so body is compared by content.
     */
    override fun equals(other: Any?) =
        other is Record && other.kind == kind && other.body.contentEquals(body)
    override fun hashCode() = 31 * kind + body.contentHashCode()
    override fun toString() = "Record(kind=$kind, ${body.size}B)"
}
