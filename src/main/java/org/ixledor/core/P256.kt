/*
 * Builds P-256 keys from fixed-width bytes and back, runs ECDH, and derives keys with SHA-256 and
 * HKDF through JCA. The shared curve parameters in params are used by decode and privateFromScalar
 * to rebuild keys. The raw-byte path runs encode → decode → ecdh: decode checks the peer's 65
 * bytes before KeyAgreement sees them. hkdf turns any input keying material, such as an ECDH
 * secret, into the requested number of bytes.
 */
package org.ixledor.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** NIST P-256 (secp256r1) helpers over JCA. The public key travels as the 65-byte
 *  uncompressed X9.63 encoding; the private key travels as a raw 32-byte scalar. */
object P256 {

    /**
     * Resolved once on first access from the named curve, then reused for every key rebuilt from
     * raw bytes.
     */
    val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
    }

    fun generate(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        }.generateKeyPair()

    /** 0x04 ‖ X(32) ‖ Y(32) */
    fun encode(pub: PublicKey): ByteArray {
        val pt = (pub as ECPublicKey).w
        return Bytes.concat(byteArrayOf(0x04), fixed(pt.affineX), fixed(pt.affineY))
    }

    fun decode(x963: ByteArray): PublicKey {
        // Only the uncompressed 65-byte form is accepted; any other length or lead byte fails
        // before parsing.
        if (x963.size != 65 || x963[0] != 0x04.toByte()) throw HandshakeException("bad public key")
        // Sign 1 reads the bytes as unsigned, so a coordinate whose top bit is set stays positive.
        val x = BigInteger(1, x963.copyOfRange(1, 33))
        val y = BigInteger(1, x963.copyOfRange(33, 65))
        // Any key spec the provider rejects is rethrown as HandshakeException, so callers catch a
        // single exception type.
        return try {
            KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (e: Exception) { throw HandshakeException("bad public key: ${e.message}") }
    }

    fun privateFromScalar(s: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, s), params))

    /** ECDH agreement; returns the raw 32-byte shared x-coordinate. */
    fun ecdh(priv: PrivateKey, peer: ByteArray): ByteArray {
        // An Android Keystore-backed private key needs the AndroidKeyStore KeyAgreement;
        // an in-memory key uses the default provider.
        val ka = if (priv.javaClass.name.contains("android", true) &&
            priv.javaClass.name.contains("keystore", true)
        ) KeyAgreement.getInstance("ECDH", "AndroidKeyStore") else KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(decode(peer), true)
        return ka.generateSecret()
    }

    /**
     * toByteArray is signed and minimal: a value with the top bit set gives 33 bytes with a
     * leading zero, trimmed here to the last 32; a 31-byte value gets one zero byte in front.
     */
    private fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        for (p in parts) d.update(p)
        return d.digest()
    }

    /** HKDF-SHA256 (RFC 5869): extract, then expand to [len] bytes. */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt becomes a zero-filled 32-byte HMAC key.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var prev = ByteArray(0)
        var i = 1
        // Each block is HMAC(prk, previous block ‖ info ‖ counter), with the counter starting at
        // 1; len 42 takes two 32-byte blocks, and the 64 bytes are cut to 42.
        while (out.size() < len) {
            mac.update(prev); mac.update(info); mac.update(i.toByte())
            prev = mac.doFinal(); out.write(prev); i++
        }
        return out.toByteArray().copyOf(len)
    }
}
