package org.ixledor

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import java.io.IOException
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.ixledor.core.Bytes
import org.ixledor.core.CentralHandshake
import org.ixledor.core.Message
import org.ixledor.core.P256
import org.ixledor.core.Record
import org.ixledor.core.RecordReader
import org.ixledor.core.SecureSession
import org.ixledor.licence.CertificateVerifier
import org.ixledor.licence.DeviceKey
import org.ixledor.licence.Licence
import org.ixledor.link.DebugReceiver
import org.ixledor.link.Transport
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * A central played over an in-memory transport, the way DebugReceiver's loopback plays one, but
 * not dry: what it asks for changes the phone. A [label] other than "memory" pairs with a code to
 * confirm. Waiting idles the main looper, so broadcasts and observers run meanwhile.
 */
class TestCentral(private val app: TetherApp, override val label: String = "memory") : Transport {
    override val address = "loopback"
    private val fromHub = RecordReader()
    private val toHub = LinkedBlockingQueue<ByteArray>()
    private var onBytes: ((ByteArray, Int) -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    @Volatile var closed = false
        private set
    private lateinit var session: SecureSession
    /** Received and not yet taken by [await]. */
    val inbox = ArrayList<Message>()

    override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
        this.onBytes = onBytes; this.onClosed = onClosed
    }
    override fun write(bytes: ByteArray) { if (closed) throw IOException("closed"); toHub.put(bytes) }
    override fun close() { if (!closed) { closed = true; onClosed?.invoke() } }

    /** Handshake through a fresh pairing code. */
    fun connect(): TestCentral {
        val code = app.keys.openPairing()
        val central = CentralHandshake(P256.generate(), code.peripheralKey, code.token)
        app.hub.onTransport(this)
        toPeer(central.hello())
        val (s, fin) = central.receive(record(5000)!!)
        toPeer(fin)
        central.verifyFinish(s, record(5000)!!)
        session = s
        return this
    }

    fun send(t: String, b: JSONObject = JSONObject(), id: Int? = null) = toPeer(session.seal(0, Message(t, b, id).toJson()))

    private fun toPeer(r: Record) { val b = r.encoded(); onBytes!!.invoke(b, b.size) }

    private fun record(waitMs: Long): Record? {
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            fromHub.next()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            val bytes = toHub.poll(10, TimeUnit.MILLISECONDS)
            if (bytes != null) fromHub.append(bytes) else if (System.currentTimeMillis() > end) return null
        }
    }

    /** Read for [ms] without waiting for anything in particular. */
    fun drain(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) pull(end - System.currentTimeMillis())
    }

    private fun pull(waitMs: Long) {
        val r = record(maxOf(0, waitMs)) ?: return
        val (channel, plain) = session.open(r)
        if (channel == 0) inbox += Message.parse(plain)
    }

    /** Take the first message of type [t] (answering [re] when given), waiting up to [ms]. */
    fun await(t: String, re: Int? = null, ms: Long = 10_000, where: (Message) -> Boolean = { true }): Message {
        val end = System.currentTimeMillis() + ms
        while (true) {
            inbox.firstOrNull { it.t == t && (re == null || it.re == re) && where(it) }?.let { inbox.remove(it); return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no $t (re=$re); got ${inbox.map { it.t }}")
            pull(end - System.currentTimeMillis())
        }
    }
}

/** DebugReceiver driven as `am broadcast` drives it; the main looper runs (and its clock moves) meanwhile. */
fun debug(app: TetherApp, vararg extras: Pair<String, String>): String {
    val pending = BroadcastReceiver.PendingResult(0, null, null,
        BroadcastReceiver.PendingResult.TYPE_COMPONENT, true, false, null, 0, 0)
    val done = Shadow.extract<ShadowBroadcastPendingResult>(pending).future
    DebugReceiver().apply { setPendingResult(pending) }
        .onReceive(app, Intent().apply { extras.forEach { (k, v) -> putExtra(k, v) } })
    while (!done.isDone) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    return pending.resultData
}

/** Past the licence gate, test-side only: the licence trusts a key made here, whose certificate for device [sub]
 *  (with Plus until [plusSec], if given) is stored; the gate runs as it is. */
fun pastTheLicenceGate(app: TetherApp, sub: String, plusSec: Long? = null) {
    val sk = ByteArray(32).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
    val pk = ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }
    Licence::class.java.getDeclaredField("verifier").apply { isAccessible = true }.set(app.licence, CertificateVerifier(pk))
    val now = System.currentTimeMillis() / 1000
    val claims = JSONObject().put("v", 1).put("sub", sub).put("key", CertificateVerifier.keyHash(DeviceKey.publicSpki() ?: ByteArray(0)))
        .put("nbf", now - 60).put("exp", now + 86400).put("grace", now + 86400).apply { plusSec?.let { put("plus", it) } }
    val input = Bytes.b64url("""{"alg":"EdDSA"}""".toByteArray()) + "." + Bytes.b64url(claims.toString().toByteArray())
    val sig = ByteArray(64).also { val m = input.toByteArray(); Ed25519.sign(sk, 0, m, 0, m.size, it, 0) }
    app.getSharedPreferences("licence", 0).edit().putString("certificate", input + "." + Bytes.b64url(sig)).commit()
}
