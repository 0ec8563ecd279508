package org.ixledor.core

/**
 * Constants of the tether/1 wire format, version 1.
 *
 * Record framing: 2-byte big-endian length, then 1-byte kind, then
 * body. Channel 0 is the control plane; the FINISH transcript canary
 * travels on channel 255.
 */
object Proto {
    /**
     * Written as the first byte of the HELLO_ACK body.
     */
    const val VERSION = 1
    /**
     * receiveHello treats every mode other than this one as pairing.
     */
    const val MODE_RESUME = 0
    const val MODE_PAIR = 1
    const val CH_CONTROL = 0
    const val CH_AUDIO = 1
    /** Channel byte of the finish record. */
    const val CH_FINISH = 255
    /** HELLO body size. */
    const val HELLO_LEN = 148
    /** HELLO_ACK body size: version ‖ ephemeral public key ‖ nonce. */
    const val HELLO_ACK_LEN = 82

    /**
     * These bytes are part of the wire format; both ends must use identical values.
     */
    val TH_LABEL: ByteArray = "TETHER-HS-1".toByteArray(Charsets.UTF_8)
    val HKDF_INFO: ByteArray = "tether/1 keys".toByteArray(Charsets.UTF_8)
}
