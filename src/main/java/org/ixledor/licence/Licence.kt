package org.ixledor.licence

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.ixledor.TetherApp
import org.ixledor.core.CallInfo
import org.ixledor.core.RingSeal
import org.json.JSONArray
import org.json.JSONObject

/** The account and device-certificate state, and the work around it.
 *  Thread-safe; one instance, owned by [org.ixledor.TetherApp]. The UI calls in
 *  (sign-in, sign-out), the call-handling code reads [state]. */
class Licence(private val app: TetherApp) {

    private val prefs = app.getSharedPreferences("licence", Context.MODE_PRIVATE)
    private val api = Api("https://a.licence.example", { prefs.getString("token", null) })
    private val verifier = CertificateVerifier(CertificateVerifier.parseKey("MCowBQYDK2VwAyEAZ35WdJ11LKbw8ULS0Qfr8AVx+jh414hlWcFAa/qwVls="))

    private val io = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "licence") }
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /** Call ids already relayed, so each call rings the receiver once. */
    private val ringed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /** True while an interactive call is in flight (for a busy spinner). */
    @Volatile var busy = false; private set
    /** The last interactive error's code, or null when the last one succeeded. */
    @Volatile var lastError: String? = null; private set
    /** A newer release than this build, or null — `checkUpdate` fills this. */
    @Volatile var update: JSONObject? = null; private set

    val signedIn: Boolean get() = prefs.getString("token", null) != null
    val email: String? get() = prefs.getString("email", null)
    val deviceId: String? get() = prefs.getString("device", null)

    /** The current verdict over the stored certificate — re-decided on every
     *  call, so a certificate that expires while installed fails by date alone
     *  and is never deleted. */
    fun state(nowSec: Long = System.currentTimeMillis() / 1000): CertificateVerifier.Result =
        verifier.verify(prefs.getString("certificate", null), DeviceKey.publicSpki() ?: ByteArray(0), nowSec)

    /** The gate: recall commands answer only while this is true. */
    fun allowed(): Boolean = bypass || state().ok

    /** Plus over the certificate: the device's own certificate decides,
     *  offline, per question asked. [bypass] wins. */
    fun plus(nowSec: Long = System.currentTimeMillis() / 1000): Boolean =
        bypass ||
            (state(nowSec) as? CertificateVerifier.Result.Valid)?.claims
                ?.let { nowSec < it.plus } ?: false
    /** Plus sales are open — read with every constants fetch. */
    val plusSales: Boolean get() = prefs.getBoolean("plus.sales", false)
    /** The Plus page to visit — read with every constants fetch.
     *  Validated at read: the value becomes a link behind a tap, so only
     *  http(s) values pass, whatever the prefs file holds. */
    val plusUrl: String? get() = prefs.getString("plus.url", null)?.takeIf {
        it.startsWith("https://") || it.startsWith("http://")
    }
    /** The user just asked for Plus (the sales screen) — opens the refresh window. */
    fun plusAsked() { prefs.edit().putLong("plus.asked", System.currentTimeMillis()).apply() }
    /** Refresh on this tick? Only inside the two-hour window after asking,
     *  only while the certificate denies Plus, and at most once a minute. */
    fun plusPending(): Boolean {
        val now = System.currentTimeMillis()
        // Closed when Plus is already granted or the ask is over 2 h old (7,200,000 ms). With no
        // "plus.asked" stored the stamp is 0, so the window is closed.
        if (plus() || now - prefs.getLong("plus.asked", 0) > 2 * 60 * 60 * 1000L)
            return false
        // The try stamp is written before the caller refreshes, so a failed refresh still waits a
        // full minute before the next true.
        if (now - prefs.getLong("plus.tried", 0) < 60_000) return false
        prefs.edit().putLong("plus.tried", now).apply()
        return true
    }

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)
    private fun changed() = listeners.forEach { runCatching { it() } }

    /** Start hourly upkeep (recert, push re-sync, update check). The interactive
     *  calls below work whether or not this runs. */
    fun start() {
        // First run 5 s after start, then an hour after each run ends. runCatching keeps one
        // throwing tick from cancelling the schedule, since a scheduled task that throws is never
        // run again.
        io.scheduleWithFixedDelay({ runCatching { tick() }.onFailure { Log.w(TAG, "licence tick", it) } },
            5, 3600, TimeUnit.SECONDS)
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Daily, or whenever the stored certificate no longer passes: keep it fresh.
        if (signedIn && deviceId != null && (now - prefs.getLong("certified", 0) > DAY_MS || !state().ok))
            attempt(visible = true) { certify() }
        // Push token changed since it last went up. Flag-gated so this is one
        // check in the steady state — no request.
        if (signedIn && deviceId != null && !prefs.getBoolean("push.synced", true))
            attempt(visible = false) { syncPush() }
        // Daily: is there something newer? UI only — nothing installs silently.
        if (now - prefs.getLong("update.checked", 0) > DAY_MS)
            attempt(visible = false) { checkUpdate() }
        plusNotice()
        changed()
    }

    private fun attempt(visible: Boolean = false, block: () -> Unit): Boolean {
        // Only visible calls touch lastError, so background upkeep never clears or overwrites an
        // error the UI shows.
        return try { block(); if (visible) lastError = null; true }
        catch (e: ApiException) { if (visible) lastError = e.code; Log.w(TAG, "licence: ${e.code} (${e.status})"); false }
        catch (e: Exception) { if (visible) lastError = "app.error"; Log.w(TAG, "licence", e); false }
    }

    /** Run an interactive block off the UI thread; `done` gets the error code or null. */
    fun run(block: () -> Unit, done: (String?) -> Unit = {}) {
        // Set before queueing so listeners show the spinner at once. io is one thread, so this
        // block waits behind any running tick.
        busy = true; changed()
        io.execute {
            val ok = attempt(visible = true, block = block)
            // lastError was just written by this visible attempt, so done gets this block's own
            // error code.
            busy = false; changed(); done(if (ok) null else lastError)
        }
    }

    // ── account ─────────────────────────────────────────────────────────────

    /** Sign in → register (or adopt) + certify this device. Call off the UI
     *  thread; errors are ApiExceptions with a stable `code`. */
    fun signIn(email: String, password: String) {
        val addr = email.trim().lowercase()
        val login = JSONObject()
            .put("email", addr)
            .put("password", password)
            .put("device", JSONObject().put("kind", "android"))
        // optString gives "" for a missing token, which throws here before anything is stored.
        val token = api.post("/auth/login", login).optString("token")
            .ifEmpty { throw ApiException("auth.token_missing", 200) }
        // From here the stored session is usable — an activation failure after
        // this point must not send the user back to the sign-in screen.
        prefs.edit().putString("token", token).putString("email", addr).apply()
        // Already activated? Prove possession again instead of claiming a seat
        // they don't need. 404/410 or a `device.` error, with no valid
        // certificate left, falls through to activation.
        if (deviceId != null && DeviceKey.publicSpki() != null) try {
            certify(); return
        } catch (e: ApiException) {
            if ((e.status == 404 || e.status == 410 || e.code.startsWith("device.")) && !state().ok) {
                activate(); return
            }
            // Any other failure propagates, but the token stays stored, so the user remains signed
            // in.
            throw e
        }
        activate()
    }

    /** Activate this hardware under the current session — challenge, key proof
     *  (+ attestation where the chip signs), push token, certificate. Shared
     *  by first sign-in and re-adoption. */
    private fun activate() {
        val ch = api.post("/devices/challenge", JSONObject().put("purpose", "activate"))
        val nonce = ch.getString("nonce")
        // The signed message is the nonce's UTF-8 bytes. The server must check the same bytes.
        val msg = nonce.toByteArray()
        val chain = DeviceKey.create(app, msg)
        val spki = DeviceKey.publicSpki()!!
        val b64 = Base64.getEncoder()
        val body = JSONObject()
            .put("nonce", nonce)
            .put("key", JSONObject()
                .put("public", b64.encodeToString(spki))
                .put("attestation", JSONArray(chain.map { b64.encodeToString(it) })))
            .put("signature", b64.encodeToString(DeviceKey.sign(msg)))
            .put("model", JSONObject().put("brand", Build.MANUFACTURER).put("name", Build.MODEL).put("build", Build.DISPLAY))
            .put("android", JSONObject().put("sdk", Build.VERSION.SDK_INT))
            .put("app", appJson())
        val res = api.post("/devices", body)
        // The first non-empty of "id", "_id" or "device.id" wins.
        val device = res.optString("id").ifEmpty { res.optString("_id") }
            .ifEmpty { res.optJSONObject("device")?.optString("id").orEmpty() }
        if (device.isEmpty()) throw ApiException("device.id_missing", 200)
        // A new device id forces the push token up again, even if it was synced under an earlier
        // id.
        prefs.edit().putString("device", device)
            .putBoolean("push.synced", false).apply()
        // Best-effort — a missed token syncs on the next tick.
        attempt(visible = false) { syncPush() }
        val cert = res.optString("certificate")
        // A certificate returned inline saves the certify round trip.
        if (cert.isNotEmpty()) saveCertificate(cert) else certify()
    }

    /** Key-proof → certificate. */
    fun certify() {
        // Status 0 marks a local failure with no HTTP request made.
        val device = deviceId ?: throw ApiException("device.missing", 0)
        val ch = api.post("/devices/challenge", JSONObject().put("purpose", "certify").put("device", device))
        val nonce = ch.getString("nonce")
        val msg = nonce.toByteArray()
        val body = JSONObject()
            .put("nonce", nonce)
            .put("signature", Base64.getEncoder().encodeToString(DeviceKey.sign(msg)))
            .put("app", appJson())
        saveCertificate(api.post("/devices/$device/certify", body).getString("certificate"))
    }

    private fun saveCertificate(jws: String) {
        val key = DeviceKey.publicSpki() ?: ByteArray(0)
        // With no device key the check runs against an empty key.
        val verdict = verifier.verify(jws, key, System.currentTimeMillis() / 1000)
        // A certificate failing our own pinned check is server-side breakage,
        // not a user condition — refuse it here rather than store it.
        when (verdict) {
            is CertificateVerifier.Result.BadSignature, is CertificateVerifier.Result.WrongKey,
            is CertificateVerifier.Result.Malformed, is CertificateVerifier.Result.NoKey ->
                throw ApiException("licence.certificate_invalid", 200)
            else -> Unit
        }
        prefs.edit().putString("certificate", jws).putLong("certified", System.currentTimeMillis()).apply()
    }

    /** Remove this device — releases it server-side, then forgets the device,
     *  its certificate and its key. */
    fun release() {
        deviceId?.let { api.post("/devices/$it/release") }
        // Token, email and push settings are kept: the account stays signed in, only the device is
        // forgotten.
        prefs.edit().remove("device").remove("certificate").remove("certified").apply()
        DeviceKey.delete()
    }

    /** The bearer session, for the account-management screen's own API calls. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject = api.call(method, path, body)

    fun signOut() {
        // A failed logout request is ignored; the local token goes regardless.
        runCatching { api.post("/auth/logout") }
        prefs.edit().remove("token").apply()
    }

    private fun appJson(): JSONObject = JSONObject()
        .put("version", "1.0.6").put("code", 7)

    // ── push token + ring relay ─────────────────────────────────────────────

    /** Store a (new) push token with the central key; it goes up right away
     *  when signed in, otherwise the flag makes a later tick re-sync it. */
    fun setPushToken(central: ByteArray, token: String, environment: String) {
        val b64 = Base64.getEncoder()
        // Skips only when token and central key both match and the last upload succeeded. Any
        // change resends.
        if (prefs.getString("push.token", null) == token && prefs.getString("push.central", null) == b64.encodeToString(central) && prefs.getBoolean("push.synced", false)) return
        prefs.edit()
            .putString("push.token", token).putString("push.environment", environment)
            .putString("push.central", b64.encodeToString(central)).putBoolean("push.synced", false).apply()
        // The sign-in check runs on io at send time, not when the token arrived.
        io.execute { if (deviceId != null && signedIn) attempt(visible = false) { syncPush() } }
    }

    private fun syncPush() {
        // With no token this returns without marking synced, so each hourly tick calls it again.
        val token = prefs.getString("push.token", null) ?: return
        val body = JSONObject().put("token", token).put("environment", prefs.getString("push.environment", "production"))
        api.put("/devices/$deviceId/push", body)
        prefs.edit().putBoolean("push.synced", true).apply()
    }

    // ── audio reports ───────────────────────────────────────────────────────

    /** Report the chosen audio path for this model — one small POST,
     *  fire-and-forget, only when an inject or capture method was tried.
     *  Capture-only results (nothing to inject) are still reported. */
    fun reportAudio(result: JSONObject, simSlot: Int?) {
        val methods = result.optJSONArray("methods") ?: return
        val tried = (0 until methods.length()).map { methods.getJSONObject(it) }
        val injected = tried.any { it.optString("name").startsWith("inject:") || it.optString("name").startsWith("capture:") }
        if (tried.isEmpty()) return
        if (!injected) return
        val chosen = result.optString("chosen").ifEmpty { null }
        val heard = tried.any { it.optString("name").startsWith("capture:") && it.optBoolean("ok") }
        val body = JSONObject()
            .put("brand", Build.MANUFACTURER).put("name", Build.MODEL).put("build", Build.DISPLAY)
            .put("method", chosen ?: "none")
            .put("heard", JSONObject().put("down", heard).put("up", chosen != null))
            .put("ok", heard && chosen != null)
            .put("device", deviceId)
        if (simSlot != null) body.put("sim", JSONObject().put("slot", simSlot))
        // Only from a signed-in device.
        io.execute { if (signedIn) attempt(visible = false) { api.post("/audio/reports", body) } }
    }

    // ── ring relay ──────────────────────────────────────────────────────────

    /** Relay an incoming call to the paired receiver so it rings. Once per
     *  call id; any failure is only logged. The payload is sealed to the
     *  receiver's central key, so the server carries it without reading it. */
    fun ring(info: CallInfo, sim: Int?) {
        val device = deviceId ?: return
        val central = prefs.getString("push.central", null) ?: return
        val recipient = Base64.getDecoder().decode(central) ?: return
        // The call id is recorded last, so a call refused by the gate or an unknown key is not
        // marked and can still ring later.
        if (!allowed() || !app.keys.isKnown(recipient) || !ringed.add(info.cid)) return
        if (ringed.size > 50) ringed.clear()   // bounded; a re-ring then is at worst one more
        // Its own thread, not io, so a ring never waits behind hourly upkeep or an interactive
        // call.
        Thread({
            var error: String? = null
            val ok = try {
                val pay = JSONObject().put("cid", info.cid).put("num", info.num)
                info.name?.let { pay.put("name", it) }
                sim?.let { pay.put("sim", it) }
                // The sealing key pairs this app's static private key with the receiver's central
                // key.
                val key = RingSeal.key(app.keys.staticPrivate, recipient)
                val blob = RingSeal.seal(key, pay.toString().toByteArray())
                api.post("/devices/$device/ring", JSONObject().put("sealed", blob))
                true
            } catch (e: Exception) { error = (e as? ApiException)?.code ?: e.toString(); false }
            Log.i("Ixledor", "ring relay for ${info.cid}: ${if (ok) "sent" else error}")
        }, "ring-relay").start()
    }

    // ── expiry notice ───────────────────────────────────────────────────────

    /** One heads-up when Plus is about to end, once per end date. Tapping it
     *  opens the app. */
    private fun plusNotice() {
        val claims = (state() as? CertificateVerifier.Result.Valid)?.claims ?: return
        // The marker stored is the Plus end time, so a later end date re-arms the notice.
        if (!plusNoticeDue(claims.plus, System.currentTimeMillis() / 1000, prefs.getLong("plus.noticed", 0)))
            return
        prefs.edit().putLong("plus.noticed", claims.plus).apply()
        // Fixed request code 8 with FLAG_UPDATE_CURRENT: re-posts reuse one PendingIntent.
        val intent = PendingIntent.getActivity(app, 8,
            Intent(app, org.ixledor.ui.MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val text = app.getString(org.ixledor.R.string.plus_ending_text)
        val n = Notification.Builder(app, "setup")
            .setSmallIcon(org.ixledor.R.drawable.ic_tether)
            .setContentTitle(app.getString(org.ixledor.R.string.plus_ending_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(intent).setAutoCancel(true).build()
        app.getSystemService(NotificationManager::class.java).notify(NOTIF_PLUS, n)
    }

    // ── update check ────────────────────────────────────────────────────────

    /** Whether a newer stable release than this build exists.
     *  Also refreshes the Plus-sales flag, best-effort (a failure keeps the
     *  last known state). */
    fun checkUpdate() {
        // Failures here are swallowed, so the update check below still runs.
        attempt(visible = false) { readPlusSales() }
        val r = try {
            api.get("/releases/android/latest?channel=stable&code=7")
        } catch (e: ApiException) {
            // "release.none" means no release and clears update. Other errors skip the stamp
            // below, so the next hourly tick retries.
            if (e.code == "release.none") null else throw e
        }
        // 7 is this build's code, the same as in appJson and the query. E.g. a release with code 8
        // and a url is offered; code 7 is not.
        update = r?.takeIf { it.optInt("code") > 7 && it.optString("url").isNotEmpty() }
        prefs.edit().putLong("update.checked", System.currentTimeMillis()).apply()
    }

    /** `constants` piggybacks on the same daily poll as the update check —
     *  one extra GET, fail-quiet. */
    private fun readPlusSales() {
        val c = api.get("/constants")
        prefs.edit()
            .putBoolean("plus.sales", c.optJSONObject("plus")?.optJSONObject("sales")?.optBoolean("open") == true)
            .putString("plus.url", c.optJSONObject("links")?.optString("plus"))
            .apply()
    }

    /** Skips the licence gate and every Plus question; off in this build. */
    val bypass: Boolean get() = false

    companion object {
        const val TAG = "Ixledor"
        /**
         * 86,400,000 ms.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
        /** Notification id for the Plus-ending heads-up — the same id always,
         *  one reminder, re-posts replace. */
        const val NOTIF_PLUS = 41
    }
}
