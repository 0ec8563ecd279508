/*
 * Seals and opens records with AES-GCM, using a separate key for each direction and a
 * per-direction counter as both nonce and AAD. seal takes the send lock, claims the next counter
 * and hands off to sealWith, which builds a kind 16 record: the encoded counter followed by
 * ciphertext and tag. open accepts only a record whose counter equals the expected receive
 * counter. Records must therefore arrive in order, each exactly once.
 */
package org.ixledor.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Encrypted channel over an ORDERED link: AES-GCM, one key per direction,
// strictly increasing record counters as the nonce. Gap or repeat → error.
class SecureSession(sendKey: ByteArray, recvKey: ByteArray) {
    private val sendKey = SecretKeySpec(sendKey, "AES")
    private val recvKey = SecretKeySpec(recvKey, "AES")
    private val sendLock = Any()
    private val recvLock = Any()
    var sendCounter = 0L
        private set
    var recvCounter = 0L
        private set

    // plaintext = channel byte ++ payload; at most 2^32 records per session.
    fun seal(channel: Int, payload: ByteArray): Record = synchronized(sendLock) {
        // Refuses once 2^32 records have been sealed in this session.
        if (sendCounter >= 0x1_0000_0000L) throw SessionException("session exhausted")
        val ctr = sendCounter++
        sealWith(sendKey, ctr, byteArrayOf(channel.toByte()) + payload)
    }

    // Returns (channel, payload) or throws SessionException.
    fun open(r: Record): Pair<Int, ByteArray> = synchronized(recvLock) {
        if (r.kind != 16) throw SessionException("not sealed")
        val body = r.body
        // Shortest valid body is the 8-byte counter, the 16-byte tag and the channel byte.
        if (body.size < 8 + 16 + 1) throw SessionException("too short")
        val ctr = Bytes.readBe64(body, 0)
        if (ctr != recvCounter) throw SessionException("counter mismatch: expected $recvCounter got $ctr")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, recvKey, GCMParameterSpec(128, nonce(ctr)))
        c.updateAAD(aad(ctr))
        val pt = try { c.doFinal(body, 8, body.size - 8) } catch (e: Exception) { throw SessionException("auth failed") }
        // Advanced only after authentication succeeds, so a rejected record leaves the expected
        // counter unchanged.
        recvCounter++
        val channel = pt[0].toInt() and 0xFF
        channel to pt.copyOfRange(1, pt.size)
    }

    companion object {
        fun nonce(ctr: Long) = ByteArray(4) + Bytes.be64(ctr)
        fun aad(ctr: Long) = byteArrayOf(16) + Bytes.be64(ctr)

        fun sealWith(key: SecretKeySpec, ctr: Long, plain: ByteArray): Record {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(ctr)))
            c.updateAAD(aad(ctr))
            // The body is the counter followed by the ciphertext with its tag, which is the layout
            // open parses.
            return Record(16, Bytes.be64(ctr) + c.doFinal(plain))
        }
    }
}
