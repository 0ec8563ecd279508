package org.ixledor.core

/**
 * The central's HELLO body, [Proto.HELLO_LEN] bytes: version 1, flags 1 (the [mode]), ephemeral
 * public key 65, nonce 16, static public key 65.
 */
class Hello(val mode: Int, val ephemeral: ByteArray, val nonce: ByteArray, val staticKey: ByteArray) {
    fun encoded(): ByteArray =
        Bytes.concat(byteArrayOf(Proto.VERSION.toByte(), mode.toByte()), ephemeral, nonce, staticKey)

    companion object {
        /** Throws [HandshakeException] with [Reject.BAD_VERSION] for a wrong length or version. */
        fun parse(b: ByteArray): Hello {
            if (b.size != Proto.HELLO_LEN) throw HandshakeException("bad hello length ${b.size}", Reject.BAD_VERSION)
            if (b[0].toInt() and 0xFF != Proto.VERSION) throw HandshakeException("bad version ${b[0]}", Reject.BAD_VERSION)
            return Hello(b[1].toInt() and 0xFF, b.copyOfRange(2, 67), b.copyOfRange(67, 83), b.copyOfRange(83, Proto.HELLO_LEN))
        }
    }
}
