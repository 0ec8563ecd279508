package org.ixledor.licence

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONObject

/**
 * Verifies a licence certificate: an EdDSA (Ed25519) compact JWS bound to a device key.
 * The trust key is a 32-byte raw public key (see [parseKey]).
 * Pure (no Android), so it is unit-testable with BouncyCastle's Ed25519 (which speaks raw
 * keys).
 */
class CertificateVerifier(publicKey: ByteArray) {

    sealed class Result {
        data class Valid(val claims: Claims) : Result()
        data class NotYet(val claims: Claims) : Result()
        data class Expired(val claims: Claims) : Result()
        data class GracePassed(val claims: Claims) : Result()
        object WrongKey : Result()
        object BadSignature : Result()
        object Malformed : Result()
        /** No trust key — decline rather than accept. */
        object NoKey : Result()
        val ok get() = this is Valid
    }

    data class Claims(
        val device: String,
        val licence: String,
        val keyHash: String,
        val exp: Long,
        val nbf: Long,
        val grace: Long,
        val plus: Long = 0L
    ) {
        /**
         * The earlier of the two cutoffs, e.g. exp=2000 and grace=1500 give 1500.
         */
        val until: Long get() = minOf(exp, grace)
    }

    /**
     * Null unless 32 bytes or a 44-byte SPKI with the expected prefix, which makes every verify
     * return NoKey.
     */
    private val key = rawKey(publicKey)

    fun verify(jws: String?, devicePublicKey: ByteArray, nowSec: Long): Result {
        val k = key ?: return Result.NoKey
        if (jws == null) return Result.Malformed
        // Kotlin's String.split is literal, not regex. A compact JWS has exactly three parts, so a
        // missing or extra dot is Malformed.
        val parts = jws.trim().split(".")
        if (parts.size != 3) return Result.Malformed
        val header: JSONObject
        val claims: JSONObject
        val sig: ByteArray
        try {
            header = JSONObject(String(b64url(parts[0]), Charsets.UTF_8))
            claims = JSONObject(String(b64url(parts[1]), Charsets.UTF_8))
            sig = b64url(parts[2])
        } catch (e: Exception) { return Result.Malformed }
        // Ed25519 signatures are exactly 64 bytes, and this check comes before verify reads the
        // array at offset 0.
        if (header.optString("alg") != "EdDSA" || sig.size != 64) return Result.Malformed
        val signingInput = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        // The signature covers the base64url header and payload text as received, not the decoded
        // JSON, so the parts are rejoined unchanged. No claim is trusted before this passes.
        if (!Ed25519.verify(sig, 0, k, 0, signingInput, 0, signingInput.size))
            return Result.BadSignature
        if (claims.optInt("v") != 1) return Result.Malformed
        val c = try {
            Claims(
                claims.getString("sub"), claims.optString("lic"),
                claims.getString("key").lowercase(),
                claims.getLong("exp"), claims.getLong("nbf"),
                claims.getLong("grace"),
                claims.optLong("plus", 0L))
        } catch (e: Exception) { return Result.Malformed }
        // Same key as the device presenting = the certificate was minted for this device.
        val want = c.keyHash.toByteArray(Charsets.UTF_8)
        val have = keyHash(devicePublicKey).toByteArray(Charsets.UTF_8)
        // Both sides are lowercase hex, since the claim is lowercased when parsed.
        if (!MessageDigest.isEqual(want, have)) return Result.WrongKey
        // Order matters. Before nbf it is NotYet even if also past exp or grace, and exp wins over
        // grace.
        return when {
            nowSec < c.nbf  -> Result.NotYet(c)
            nowSec >= c.exp -> Result.Expired(c)
            nowSec >= c.grace -> Result.GracePassed(c)
            else -> Result.Valid(c)
        }
    }

    companion object {
        /** Key bytes from a raw b64url/b64 value. Empty on anything unrecognised
         *  (so [verify] declines). */
        fun parseKey(b64: String): ByteArray = runCatching {
            val s = b64.trim()
            if (s.isEmpty()) ByteArray(0)
            else if (s.contains('-') || s.contains('_')) b64url(s)
            else Base64.getDecoder().decode(s)
        }.getOrDefault(ByteArray(0))

        /** Raw 32-byte key: accepts either a raw Ed25519 key or a 44-byte
         *  X.509 SPKI DER (RFC 8410 prefix). */
        private val SPKI_PREFIX = byteArrayOf(
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        private fun rawKey(k: ByteArray): ByteArray? = when {
            k.size == 32 -> k
            k.size == 44 && k.copyOfRange(0, 12).contentEquals(SPKI_PREFIX) -> k.copyOfRange(12, 44)
            else -> null
        }

        /** SHA-256 hex of the device's X.509 SPKI public key — the value the certificate
         *  is bound to. */
        fun keyHash(spki: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(spki).joinToString("") { "%02x".format(it) }

        /**
         * Trailing '=' is stripped so padded and unpadded input both decode. Standard-alphabet '+'
         * or '/' still throws.
         */
        fun b64url(s: String): ByteArray =
            Base64.getUrlDecoder().decode(s.trimEnd('='))
    }
}
