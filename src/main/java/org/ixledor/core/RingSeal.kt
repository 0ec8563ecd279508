package org.ixledor.core

import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The push seal. The AES-256-GCM key is derived by HKDF from the P-256
 * ECDH secret between the sender's static private key and the peer's
 * static public key; the sealed form is standard base64 of
 * nonce ‖ ciphertext ‖ tag, authenticated with a constant AAD.
 */
object RingSeal {
    /**
     * Both ends need identical INFO and AAD bytes, otherwise open fails with a tag error.
     */
    val INFO: ByteArray = "jofti/1 push key".toByteArray(Charsets.UTF_8)
    val AAD: ByteArray = "jofti/1 push".toByteArray(Charsets.UTF_8)

    /**
     * open takes the first 12 decoded bytes as the nonce.
     */
    private const val NONCE_LEN = 12

    /** Derives the AES-256-GCM key for a push sealed from [ownStatic] to
     *  [peerStatic] (the peer's encoded public key). Empty salt; both
     *  sides derive the same key. */
    fun key(ownStatic: PrivateKey, peerStatic: ByteArray): ByteArray {
        // ECDH gives the same secret from either side's private key and the other's public key, so
        // both derive one key.
        val shared = P256.ecdh(ownStatic, peerStatic)
        // 32 bytes gives the AES-256 key.
        return P256.hkdf(ByteArray(0), shared, INFO, 32)
    }

    /** Seals [plain] bytes: 12-byte nonce, AAD, ciphertext ‖ tag, whole
     *  body base64. A fresh nonce per seal is mandatory; the default is one
     *  from the platform CSPRNG, and it can be passed explicitly. */
    fun seal(
        key: ByteArray,
        plain: ByteArray,
        nonce: ByteArray = ByteArray(NONCE_LEN).also {
            // Reusing a nonce under the same key breaks GCM, so an explicit nonce must never
            // repeat for a key.
            SecureRandom().nextBytes(it)
        },
    ): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag adds 16 bytes: a 20-byte plaintext seals to 12 + 20 + 16 = 48 bytes, or 64
        // base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(AAD)
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain))
    }

    /** Opens [sealed] (base64 nonce ‖ ciphertext ‖ tag) under the same
     *  [key]/[AAD]. Throws [javax.crypto.AEADBadTagException] on a wrong key,
     *  a mutated byte, or a corrupted tag — fail closed. */
    fun open(key: ByteArray, sealed: String): ByteArray {
        // Invalid base64, or fewer than 12 decoded bytes, throws before any decryption.
        val body = Base64.getDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, body.copyOfRange(0, NONCE_LEN)),
        )
        cipher.updateAAD(AAD)
        return cipher.doFinal(body, NONCE_LEN, body.size - NONCE_LEN)
    }
}
