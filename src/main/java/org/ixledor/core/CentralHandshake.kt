package org.ixledor.core

import java.security.KeyPair
import java.security.SecureRandom

/**
 * The central's side of the secure handshake: build HELLO, receive the device's ACK, derive the session
 * keys from the transcript, and exchange sealed FINISH records so both sides prove the keys match.
 */
class CentralHandshake(
    private val staticKey: KeyPair,
    private val peerStatic: ByteArray,
    private val token: ByteArray?,
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
) {
    lateinit var helloBody: ByteArray
        private set
    var keys: SessionKeys? = null
        private set

    /** Builds the HELLO record to send first. */
    fun hello(): Record {
        // Pairing mode is set only when a token is held, matching the token's use in key derivation.
        val mode = if (token != null) Proto.MODE_PAIR else Proto.MODE_RESUME
        helloBody = Hello(mode, P256.encode(ephemeral.public), nonce, P256.encode(staticKey.public)).encoded()
        // Record kind 1: HELLO
        return Record(1, helloBody)
    }

    /** Consumes the device's ACK and returns the session plus the sealed FINISH record to send. */
    fun receive(r: Record): Pair<SecureSession, Record> {
        // Record kind 3: rejected, kind 2: ACK
        if (r.kind == 3) throw HandshakeException("rejected", r.body.firstOrNull()?.toInt())
        // The ACK body is fixed at 82 bytes: one leading byte, a 65-byte ephemeral point at
        // offsets 1 to 65, then 16 more bytes.
        if (r.kind != 2 || r.body.size != Proto.HELLO_ACK_LEN) throw HandshakeException("bad ack")
        val devEph = r.body.copyOfRange(1, 1 + 65)
        // The three agreements mix ephemeral and static keys on both sides, and all three feed the
        // derivation.
        val ee = P256.ecdh(ephemeral.private, devEph)
        val es = P256.ecdh(ephemeral.private, peerStatic)
        val se = P256.ecdh(staticKey.private, devEph)
        // This reads helloBody, so hello() must run before receive() or the lateinit read throws.
        val th = KeySchedule.transcript(helloBody, r.body)
        // With no token, an empty array is used so derivation still proceeds.
        val derived = KeySchedule.derive(ee, es, se, token ?: ByteArray(0), th)
        keys = derived
        val s = SecureSession(derived.c2p, derived.p2c)
        return s to s.seal(Proto.CH_FINISH, th)
    }

    /** Verifies the device's FINISH echoes the transcript hash, completing the handshake. */
    fun verifyFinish(s: SecureSession, r: Record) {
        val (channel, body) = s.open(r)
        // This throws if receive() has not yet stored the keys.
        if (channel != Proto.CH_FINISH || !body.contentEquals(checkNotNull(keys).th)) {
            throw HandshakeException("finish mismatch")
        }
    }
}
