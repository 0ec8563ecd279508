package org.ixledor.licence

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Hardware-backed P-256 device key in the Android keystore.
 */
object DeviceKey {

    const val ALIAS = "jofti_device_p256"

    /**
     * AndroidKeyStore must be loaded with null before entries can be read.
     */
    private fun ks(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Creates the device key and returns its hardware-attestation chain (leaf first, DER).
     * Tiers are tried in order until one succeeds:
     *  1. StrongBox + attestation (only where the device has StrongBox)
     *  2. TEE + attestation
     *  3. no attestation (returns an empty chain)
     */
    fun create(ctx: Context, challenge: ByteArray): List<ByteArray> {
        delete() // replace any existing key
        val strongbox = ctx.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")
        // Pairs are (StrongBox, attest). The first pair is dropped without StrongBox, so the last
        // tier is always unattested.
        val tiers = listOf((true to true) // StrongBox + attest
            .takeIf { strongbox },
            false to true,        // TEE + attest
            false to false        // no attestation
        ).filterNotNull()
        for ((strongboxTier, attest) in tiers) {
            try {
                val spec = KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .apply {
                        if (attest) setAttestationChallenge(challenge)
                        if (strongboxTier) setIsStrongBoxBacked(true)
                    }
                    .build()
                val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                gen.initialize(spec)
                gen.generateKeyPair()
                Log.i("Ixledor", "device key: strongbox=$strongboxTier attested=$attest")
                // An unattested key still has a certificate, but a chain is returned only when
                // attested. Otherwise the list is empty.
                return ks().getCertificateChain(ALIAS)?.takeIf { attest }?.map { it.encoded } ?: emptyList()
            } catch (e: Exception) {
                delete() // leave nothing half-made before the next tier
                // Only the final tier is unattested, so its failure propagates while earlier
                // failures fall through to the next tier.
                if (!attest) throw e // even the unattested fallback failed
            }
        }
        // Not reached in practice, since the last tier either returns or rethrows.
        throw IllegalStateException("no device key")
    }

    /** The device's public key as X.509 SPKI DER, or null if there is none. */
    fun publicSpki(): ByteArray? = runCatching {
        ks().getCertificate(ALIAS)?.publicKey?.encoded
    }.getOrNull()

    /** ECDSA-SHA256 signature over [data] with the device key, in DER form. */
    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        // Keystore keys take no password. This throws when no key exists, because a null entry
        // fails the cast.
        initSign(ks().getKey(ALIAS, null) as PrivateKey)
        update(data)
        sign()
    }

    fun delete() {
        // A missing entry or keystore error is ignored.
        runCatching { ks().deleteEntry(ALIAS) }
    }
}
