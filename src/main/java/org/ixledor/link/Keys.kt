/*
 * Holds the gateway's P-256 identity key pair, the persisted list of paired centrals and the
 * short-lived pairing token. Both key properties resolve through loadOrCreate, which tries the
 * Android Keystore first and falls back for good to a software key stored in preferences. Centrals
 * live as one JSON array under "centrals". Every read first migrates a legacy single-central
 * entry, and each mutator rewrites the whole array. Pairing runs in order: openPairing sets token
 * and expiry, currentToken returns the token only until expiry, and completePairing hands it to
 * repeatPairing before clearing it.
 */
package org.ixledor.link

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import org.ixledor.core.P256
import org.ixledor.core.PairingCode
import org.ixledor.core.PairingTokens
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gateway's stable P-256 identity plus the list of paired centrals. The key is held in
 * the Android Keystore where ECDH with it works; otherwise a software key is created once
 * and used from then on. `@Volatile` guards the pairing token and its expiry.
 */
class Keys(private val ctx: Context) {
    companion object {
        const val TAG = "Tether"
        const val ALIAS = "tether_static_p256"
        /**
         * 5 × 60 × 1000 = 300,000 ms, the lifetime of a token from openPairing.
         */
        const val PAIRING_TTL_MS = 5 * 60 * 1000L
        /**
         * 10 × 60 × 1000 = 600,000 ms, handed to PairingTokens for the repeat-pairing window.
         */
        const val REPEAT_PAIR_MS = 10 * 60 * 1000L
    }

    private val prefs = ctx.getSharedPreferences("keys", Context.MODE_PRIVATE)
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val staticPrivate: PrivateKey by lazy { loadOrCreate().first }
    val staticPublic: ByteArray by lazy { loadOrCreate().second }
    @Volatile var pairingExpiry: Long = 0
        private set
    @Volatile private var pairingToken: ByteArray? = null
    private val repeatPairing = PairingTokens(REPEAT_PAIR_MS)
    /**
     * Set only inside the synchronized loadOrCreate, so both lazy properties get their halves from
     * one load.
     */
    private var cached: Pair<PrivateKey, ByteArray>? = null

    @Synchronized
    private fun loadOrCreate(): Pair<PrivateKey, ByteArray> {
        cached?.let { return it }
        // The flag is sticky: once set, the keystore path is never tried again on this install.
        val result = if (prefs.getBoolean("software_key", false)) {
            software()
        } else {
            runCatching {
                keystore().also { (priv, _) ->
                    // Probe that the keystore key can actually perform ECDH.
                    P256.ecdh(priv, P256.encode(P256.generate().public))
                }
            }.getOrElse {
                Log.w(TAG, "Keystore ECDH unavailable, using a software key", it)
                prefs.edit().putBoolean("software_key", true).apply()
                software()
            }
        }
        cached = result
        return result
    }

    private fun keystore(): Pair<PrivateKey, ByteArray> {
        // A key is generated only when the alias is absent; later runs reuse the stored entry.
        if (!ks.containsAlias(ALIAS)) {
            val kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .build())
            kpg.generateKeyPair() // may throw on a device without the curve
        }
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        val pub = ks.getCertificate(ALIAS).publicKey
        // Re-parses the certificate's public key from its X.509 encoding as a plain EC public key
        // before encoding it.
        val ecPub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(pub.encoded))
        return priv to P256.encode(ecPub)
    }

    private fun software(): Pair<PrivateKey, ByteArray> {
        val stored = prefs.getString("sw_priv", null)
        if (stored != null) {
            val priv = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(stored, Base64.NO_WRAP)))
            // sw_pub is written in the same edit as sw_priv, so it is expected to exist whenever
            // sw_priv does.
            return priv to Base64.decode(prefs.getString("sw_pub", "")!!, Base64.NO_WRAP)
        }
        val kp = P256.generate()
        val pub = P256.encode(kp.public)
        prefs.edit()
            .putString("sw_priv", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString("sw_pub", Base64.encodeToString(pub, Base64.NO_WRAP))
            .apply()
        return kp.private to pub
    }

    /**
     * Data-class equality compares the ByteArray key by reference, which is why lookups below use
     * contentEquals.
     */
    data class Central(val key: ByteArray, val name: String, val kind: String = "iphone") {
        val id: String get() = Base64.encodeToString(key, Base64.NO_WRAP)
    }

    @Synchronized
    fun centrals(): List<Central> {
        // Migration: the legacy pair of values is removed and the "centrals" array is replaced by
        // that single entry.
        prefs.getString("central", null)?.let { legacy ->
            val name = prefs.getString("central_name", null) ?: "iPhone"
            prefs.edit().remove("central").remove("central_name").apply()
            save(listOf(Central(Base64.decode(legacy, Base64.NO_WRAP), name)))
        }
        // A missing array defaults to "[]", which yields an empty list.
        val arr = JSONArray(prefs.getString("centrals", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Central(
                Base64.decode(o.getString("key"), Base64.NO_WRAP),
                o.optString("name", "iPhone"),
                o.optString("kind", "iphone"),
            )
        }
    }

    private fun save(list: List<Central>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("key", it.id).put("name", it.name)
                .put("kind", it.kind))
        }
        prefs.edit().putString("centrals", arr.toString()).apply()
    }

    /**
     * Linear scan, so the cost grows with the number of paired centrals.
     */
    fun isKnown(key: ByteArray): Boolean = centrals().any { it.key.contentEquals(key) }

    fun central(key: ByteArray?): Central? = key?.let { k ->
        centrals().firstOrNull { it.key.contentEquals(k) }
    }

    @Synchronized
    fun addCentral(key: ByteArray, name: String, kind: String = "iphone") {
        // Drops any entry with the same key and appends the new one, so re-adding a key moves it
        // to the end with the new name.
        val updated = centrals().filter { !it.key.contentEquals(key) } +
            Central(key, name, kind)
        save(updated)
    }

    /** Update name/kind under the lock, rewriting the `centrals` JSON.
     *  Only persists when a field actually changed. */
    @Synchronized
    fun updateCentral(key: ByteArray, name: String, kind: String) {
        val list = centrals()
        var changed = false
        val updated = list.map { c ->
            if (c.key.contentEquals(key) && (c.name != name || c.kind != kind)) {
                changed = true
                Central(key, name, kind)
            } else c
        }
        if (changed) save(updated)
    }

    @Synchronized
    fun removeCentral(key: ByteArray) {
        save(centrals().filter { !it.key.contentEquals(key) })
    }

    /** Opaque snapshot of the paired-central records (for backup restore). */
    fun snapshot(): String? { centrals(); return prefs.getString("centrals", null) }
    /** Restore paired centrals from a prior [snapshot]; null clears them. */
    fun restore(json: String?) {
        // With a null argument the key is removed, after which centrals() returns an empty list.
        prefs.edit().apply { if (json == null) remove("centrals") else putString("centrals", json) }.apply()
    }

    fun isPaired(): Boolean = centrals().isNotEmpty()

    /** Open a pairing window: fresh token, TTL from now. Returns the QR payload. */
    fun openPairing(): PairingCode {
        // Each call replaces any earlier token with 16 fresh random bytes.
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        pairingToken = token
        pairingExpiry = System.currentTimeMillis() + PAIRING_TTL_MS
        return PairingCode(staticPublic, token, deviceName())
    }

    fun currentToken(): ByteArray? {
        val t = pairingToken ?: return null
        // The expiry bound is exclusive: a window opened at t yields the token only while now < t
        // + 300,000.
        return if (System.currentTimeMillis() < pairingExpiry) t else null
    }

    fun closePairing() {
        pairingToken = null
        pairingExpiry = 0L
    }

    /** After a successful pair, reserve a short reconnect window for this peer. */
    fun completePairing(centralKey: ByteArray) {
        // Records the token only while the window is still open. closePairing runs either way.
        currentToken()?.let { token -> repeatPairing.completed(token, centralKey) }
        closePairing()
    }

    /**
     * The current token may be null here, for example when the window has expired or been closed.
     */
    fun tokenFor(centralKey: ByteArray): ByteArray? =
        repeatPairing.tokenFor(centralKey, currentToken())

    /**
     * Fallback order: the user-set name, then the global device name setting, then the hardware
     * model.
     */
    fun deviceName(): String = gatewayName()
        ?: Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
        ?: Build.MODEL

    /** The user-set gateway name, without the global Settings fallback. */
    fun gatewayName(): String? = prefs.getString("gateway.name", null)
    fun setGatewayName(name: String) = prefs.edit().putString("gateway.name", name).apply()
}
