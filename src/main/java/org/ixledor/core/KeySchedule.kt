package org.ixledor.core

/** The transcript hash and the session keys both handshakes derive from it. */
object KeySchedule {
    /** SHA-256 over [Proto.TH_LABEL], the HELLO body and the HELLO_ACK body. */
    fun transcript(hello: ByteArray, ack: ByteArray): ByteArray = P256.sha256(Proto.TH_LABEL, hello, ack)

    /**
     * HKDF-SHA256 salted with the transcript [th] over ee ‖ es ‖ se ‖ token, expanded to two
     * 32-byte AES keys: central-to-peripheral, then peripheral-to-central.
     */
    fun derive(ee: ByteArray, es: ByteArray, se: ByteArray, token: ByteArray, th: ByteArray): SessionKeys {
        val okm = P256.hkdf(th, Bytes.concat(ee, es, se, token), Proto.HKDF_INFO, 64)
        return SessionKeys(th, okm.copyOfRange(0, 32), okm.copyOfRange(32, 64))
    }
}
