package org.ixledor.core

import java.security.KeyPair
import java.security.PrivateKey
import java.security.SecureRandom

/**
 * The peripheral/acceptor half of `tether/1`, pure and synchronous:
 * HELLO in, HELLO_ACK (or REJECT) out, then FINISH in and FINISH out.
 *
 * Trust decisions are delegated to the caller instead of a key:
 *
 *  - MODE_RESUME: a predicate must answer true for the presented static
 *    key, otherwise the HELLO is answered with [Reject.UNKNOWN_DEVICE],
 *  - any other mode (pairing): the caller supplies the pairing token for
 *    the presented key, or null to answer with [Reject.PAIRING_CLOSED].
 */
class PeripheralHandshake(
    private val staticKey: PrivateKey,
    // Fresh ephemeral key and nonce per instance unless passed explicitly.
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
) {
    /** The central's verified HELLO, once [receiveHello] ran. */
    var hello: Hello? = null
        private set
    /** Derived keys once the HELLO verified. */
    var keys: SessionKeys? = null
        private set
    // Stays null until a HELLO passes every check, so receiveFinish before that throws "no hello".
    private var session: SecureSession? = null

    /** Resume accepts only the [paired] key; pairing uses [token], or is refused when it is null. */
    fun receiveHello(r: Record, paired: ByteArray?, token: ByteArray?): Record =
        receiveHello(r, { k: ByteArray -> paired != null && paired.contentEquals(k) }, token)

    /** Pairing uses the fixed [token], or is refused when it is null. */
    fun receiveHello(r: Record, isKnown: (ByteArray) -> Boolean, token: ByteArray?): Record =
        receiveHello(r, isKnown) { _: ByteArray -> token }

    /**
     * The acceptor verdict on the central's HELLO: on success a
     * HELLO_ACK; on failure a REJECT record carrying the reason.
     */
    fun receiveHello(
        r: Record,
        isKnown: (ByteArray) -> Boolean,
        tokenFor: (ByteArray) -> ByteArray?,
    ): Record {
        // Record kinds: 1 = HELLO, 2 = HELLO_ACK, 3 = REJECT.
        if (r.kind != 1) throw HandshakeException("expected HELLO")
        val parsed = try { Hello.parse(r.body) } catch (e: HandshakeException) {
            // A malformed HELLO is answered with a REJECT carrying the
            // parse error's reason (bad version when none is given).
            return Record(3, byteArrayOf((e.reject ?: Reject.BAD_VERSION).toByte()))
        }
        // Set before the trust checks, so hello is filled in even when the HELLO is then rejected
        // as unknown or with pairing closed.
        hello = parsed

        // The challenge is an input to the key derivation below, so both ends must use the same
        // token (empty on resume).
        val challenge = when (parsed.mode) {
            Proto.MODE_RESUME -> {
                // An unknown key on resume is refused before any ECDH is computed.
                if (!isKnown(parsed.staticKey))
                    return Record(3, byteArrayOf(Reject.UNKNOWN_DEVICE.toByte()))
                ByteArray(0) // resume carries no token
            }
            // Pairing: the caller's token for the presented key, or a refusal.
            else -> tokenFor(parsed.staticKey)
                ?: return Record(3, byteArrayOf(Reject.PAIRING_CLOSED.toByte()))
        }

        // With HELLO_ACK_LEN at 82, the 1-byte version and 16-byte nonce leave 65 bytes for the
        // encoded key.
        val epk = P256.encode(ephemeral.public)
        val ack = Bytes.concat(byteArrayOf(Proto.VERSION.toByte()), epk, nonce)
        // Ephemeral–ephemeral, static–ephemeral, then ephemeral–static; the central must feed the
        // same three secrets in this order.
        val keys = KeySchedule.derive(
            P256.ecdh(ephemeral.private, parsed.ephemeral),
            P256.ecdh(staticKey, parsed.ephemeral),
            P256.ecdh(ephemeral.private, parsed.staticKey),
            challenge,
            // central's HELLO bytes ‖ peripheral's HELLO_ACK
            KeySchedule.transcript(r.body, ack),
        )
        // keys and session are assigned together and only on success, so a REJECT leaves both
        // null.
        this.keys = keys
        session = SecureSession(keys.p2c, keys.c2p)
        return Record(2, ack)
    }

    /** Opens the sealed FINISH; on success returns the ready-to-use session
     *  and the return record (the sealed `0xFF ‖ Th` canary the
     *  platform sends back). */
    fun receiveFinish(r: Record): Pair<SecureSession, Record> {
        val s = session ?: throw HandshakeException("no hello")
        // Non-null whenever session is, since both are set at once.
        val k = keys!!
        val (channel, body) = s.open(r)
        // FINISH must arrive on CH_FINISH and carry exactly th; anything else throws.
        if (channel != Proto.CH_FINISH || !body.contentEquals(k.th))
            throw HandshakeException("finish mismatch")
        return s to s.seal(Proto.CH_FINISH, k.th)
    }
}
