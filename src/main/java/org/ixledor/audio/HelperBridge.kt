package org.ixledor.audio

import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.ixledor.adb.Adb
import org.json.JSONObject

/**
 * Our end of the helper's control socket.
 *
 * The helper is a separate `app_process` started through adb. Frames are
 * [type u8][len u32 BE][payload]; before any other frame is used, both sides
 * prove that they hold [token].
 */
class HelperBridge(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("helper", Context.MODE_PRIVATE)
    /**
     * A stored value of 0 or none picks a new port in 47000..48999 and saves it.
     */
    @Volatile var port: Int = prefs.getInt("port", 0).takeIf { it > 0 } ?: newPort()
        private set
    /** 32 lowercase hex characters: the shared secret each side proves to the other. */
    @Volatile private var token: String = prefs.getString("token", null) ?: newToken()

    private fun newPort(): Int = (47000 + SecureRandom().nextInt(2000)).also {
        prefs.edit().putInt("port", it).apply()
    }
    /**
     * 16 random bytes become 32 hex characters.
     */
    private fun newToken(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
        .also { prefs.edit().putString("token", it).apply() }

    // HMAC-SHA256 keyed with the token over label, a and b.
    private fun hmac(label: String, a: ByteArray, b: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            // The key is the bytes of the hex text, not the 16 random bytes it was made from.
            init(SecretKeySpec(token.toByteArray(), "HmacSHA256"))
            update(label.toByteArray())
            update(a)
            update(b)
            doFinal()
        }

    @Volatile private var sock: Socket? = null
    @Volatile private var out: DataOutputStream? = null
    /**
     * A socket that passed the handshake does not count until the helper's hello has arrived.
     */
    val connected: Boolean get() = sock != null && hello != null
    /** The `hello` the helper opened the session with, including the apk it
     * loaded, which is how a helper left by an older install is recognized. */
    @Volatile var hello: JSONObject? = null
        private set
    @Volatile var lastInfo: JSONObject? = null
        private set
    /** Snapshot of call-audio stats pushed by the helper. */
    @Volatile var lastStats: JSONObject? = null
        private set

    // Called on the rx thread.
    @Volatile var onDown: ((ShortArray) -> Unit)? = null
    /** Fired after hello, info, disconnect and launch-attempt changes, so owners
     * can keep their own state in step with the helper's. */
    @Volatile var onChange: (() -> Unit)? = null

    /** Try to connect to an already running helper on a background thread. */
    fun listen() { Thread({ tryConnect() }, "helper-connect").start() }

    /** Connect to a helper on [port] and run the mutual HMAC handshake with
     * [token]. A dead port fails within 500 ms. */
    @Synchronized
    fun tryConnect(): Boolean {
        if (sock != null) return true
        val c = Socket()
        return try {
            c.connect(InetSocketAddress("127.0.0.1", port), 500)
            c.tcpNoDelay = true
            c.soTimeout = 1500
            val rx = DataInputStream(c.getInputStream().buffered())
            val tx = DataOutputStream(c.getOutputStream().buffered())
            // Mutual auth: challenge, our nonce and proof, then the helper's proof.
            if (rx.readUnsignedByte() != CHALLENGE || rx.readInt() != 16) { c.close(); return false }
            val serverNonce = ByteArray(16).also { rx.readFully(it) }
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // 48 = 16-byte nonce + 32-byte HMAC-SHA256.
            tx.writeByte(AUTH); tx.writeInt(48)
            tx.write(nonce)
            tx.write(hmac("tether-helper app", serverNonce, nonce))
            tx.flush()
            if (rx.readUnsignedByte() != PROOF || rx.readInt() != 32) { c.close(); return false }
            val proof = ByteArray(32).also { rx.readFully(it) }
            // Each direction uses its own label and nonce order, so replaying our own proof back
            // cannot pass; isEqual compares in constant time.
            if (!java.security.MessageDigest.isEqual(proof, hmac("tether-helper helper", nonce, serverNonce))) {
                Log.w(TAG, "the listener on the helper port could not prove itself: not using it")
                c.close(); return false
            }
            // The 1.5 s timeout guarded only the handshake; the reader must block indefinitely
            // between frames.
            c.soTimeout = 0
            sock = c
            out = tx
            Thread({
                // The voice crosses this reader; it must not wait behind the UI.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                readLoop(c, rx)
            }, "helper-rx").start()
            // Wait briefly for the helper's hello.
            repeat(20) { if (hello != null) return true; Thread.sleep(50) }
            hello != null
        } catch (_: Exception) {
            // A handshake that stalls or breaks leaves its socket unused: close it.
            if (sock !== c) runCatching { c.close() }
            false
        }
    }

    private fun readLoop(c: Socket, rx: DataInputStream) {
        try { while (true) {
            val type = rx.readUnsignedByte()
            val len = rx.readInt()
            // Caps a frame at 1 MiB and rejects negative lengths; the throw ends the loop and runs
            // the cleanup below.
            if (len !in 0..MAX_FRAME) throw IOException("helper frame of $len bytes")
            val body = ByteArray(len); rx.readFully(body)
            when (type) {
                // Little-endian samples. Bytes 0x34, 0x12 give 0x1234; the low byte is masked and
                // the high byte carries the sign. An odd trailing byte is dropped.
                DOWN -> { val pcm = ShortArray(len / 2) { i ->
                    ((body[2 * i].toInt() and 0xFF) or (body[2 * i + 1].toInt() shl 8)).toShort() }
                    onDown?.invoke(pcm) }
                HELLO -> { hello = JSONObject(String(body)); Log.i(TAG, "helper connected: $hello"); onChange?.invoke() }
                INFO -> { val m = JSONObject(String(body))
                    val p = pending
                    // Only the reply key the caller is waiting for can resolve it.
                    if (p != null && m.has(p.first)) {
                        pending = null
                        p.second.complete(m.getJSONObject(p.first))
                    } else if (m.has("stats")) {
                        lastStats = m.getJSONObject("stats")
                        Log.i(TAG, "helper call-audio stats: $lastStats")
                    } else if (!m.has("capture") && !m.has("inject")) {
                        // Anything without the shape of a start/probe INFO is
                        // never adopted as state.
                        Log.i(TAG, "late helper reply dropped: ${m.keys().asSequence().toList()}")
                    } else {
                        lastInfo = m; Log.i(TAG, "helper info: $m"); onChange?.invoke()
                    } }
            }
        } } catch (e: Exception) {
            Log.i(TAG, "helper disconnected: ${e.message}")
        } finally {
            // Only the session that owns this socket may clear shared state
            // and release waiters.
            if (sock === c) {
                sock = null; out = null; hello = null; lastInfo = null
                val p = pending
                if (p != null) {
                    p.second.completeExceptionally(IOException("helper gone"))
                }
                pending = null
            }
            runCatching { c.close() }
            // Fires even when a superseded session exits.
            onChange?.invoke()
        }
    }

    private fun send(type: Int, body: ByteArray = ByteArray(0)): Boolean {
        val o = out ?: return false
        // Locking on the stream keeps frames from different threads from interleaving.
        return try { synchronized(o) { o.writeByte(type); o.writeInt(body.size); o.write(body); o.flush() }; true }
        catch (e: Exception) { false }
    }

    fun start(rate: Int, capture: String = "auto", inject: String = "auto") = send(START,
        JSONObject().put("rate", rate).put("capture", capture).put("inject", inject)
            .toString().toByteArray())
    fun stop() = send(STOP)
    /** Sends little-endian 16-bit PCM to the helper. */
    fun up(pcm: ShortArray): Boolean {
        val b = ByteArray(pcm.size * 2)
        // toByte keeps the low 8 bits, so -2 (0xFFFE) is written as 0xFE, 0xFF.
        for (i in pcm.indices) { val v = pcm[i].toInt(); b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
        return send(UP, b)
    }
    fun quit() = send(QUIT)

    // One query at a time: the pending reply is a single slot, and two
    // in-flight callers would resolve (or time out) each other.
    private val requestLock = Any()

    /** `kind` is the reply's key: "probe" sends PROBE, anything else SELFTEST. */
    fun request(kind: String, seconds: Long = 20): JSONObject? = synchronized(requestLock) {
        // The slot is filled before sending so that a fast reply cannot arrive before anything is
        // waiting for it.
        val f = CompletableFuture<JSONObject>(); pending = kind to f
        val type = if (kind == "probe") PROBE else SELFTEST
        if (!send(type)) { pending = null; return null }
        // Clearing the slot on timeout makes a reply that arrives later fall through to the "late
        // reply" path instead of resolving a future nobody reads.
        return try { f.get(seconds, TimeUnit.SECONDS) } catch (e: Exception) { pending = null; null }
    }
    @Volatile private var pending: Pair<String, CompletableFuture<JSONObject>>? = null

    /** Send a network-control command and wait up to 25 s for its "net" reply. */
    fun net(what: String? = null, on: Boolean = false, sub: Int? = null,
            extra: JSONObject? = null): JSONObject? = synchronized(requestLock) {
        val f = CompletableFuture<JSONObject>(); pending = "net" to f
        val o = extra ?: JSONObject()
        if (what != null) o.put("what", what).put("on", on)
        if (sub != null) o.put("sub", sub)
        if (!send(NET, o.toString().toByteArray())) { pending = null; return null }
        return try { f.get(25, TimeUnit.SECONDS) } catch (e: Exception) { pending = null; null }
    }

    /** Shell command that stops any previous helper and starts a detached one
     * from our apk with the current port and token. */
    fun launchCommand(): String {
        //  - `[.]helper[.]HelperMain serve` keeps pkill from matching itself;
        //  - `setsid` detaches the helper from the adb shell;
        //  - the helper's output goes to /data/local/tmp/tether-helper.log.
        val log = "/data/local/tmp/tether-helper.log"
        return "pkill -f '[.]helper[.]HelperMain serve' 2>/dev/null; " +
            "sleep 0.3; (M=HelperMain; setsid sh -c \"CLASSPATH=${ctx.applicationInfo.sourceDir} exec " +
            "app_process / org.ixledor.helper.\$M serve $port $token\" </dev/null >$log 2>&1 &); " +
            "sleep 1; echo launched"
    }

    /** True when the connected helper was loaded from a different apk than the
     * one installed now. */
    fun isStale(): Boolean {
        val h = hello ?: return false
        // optString gives "" when "apk" is missing, so such a helper counts as stale.
        return h.optString("apk") != ctx.applicationInfo.sourceDir
    }

    private val launching = AtomicBoolean(false)
    private val pool = java.util.concurrent.Executors.newCachedThreadPool {
        Thread(it, "helper-launch").apply { isDaemon = true }
    }
    @Volatile private var lastError: String? = "helper did not connect"
    @Volatile private var failures = 0
    @Volatile private var nextAttemptAt = 0L

    /** Launch the helper in the background and return at once, unless it is
     * connected and current; backs off after failed attempts. */
    fun kick() {
        if (connected && !isStale()) return
        if (System.currentTimeMillis() < nextAttemptAt) return
        // Only one launch runs at a time; concurrent callers return without waiting.
        if (!launching.compareAndSet(false, true)) return
        pool.execute {
            try {
                val err = launch()
                if (err == null) { failures = 0; nextAttemptAt = 0 } else {
                    failures++
                    lastError = err
                    // Back-off grows by 3 s per failure, capped at 30 s: 3 s, 6 s, 9 s, and 30 s
                    // from the tenth failure on.
                    nextAttemptAt = System.currentTimeMillis() + kotlin.math.min(
                        30_000L, 3_000L * failures
                    )
                    Log.w(TAG, "helper launch failed ($failures): $err")
                }
            } finally { launching.set(false); onChange?.invoke() }
        }
    }

    /** Make sure an up-to-date helper is running and answering, launching it if
     * not. Returns null when ready, `"starting"` while a launch is still in
     * progress, and otherwise the reason nothing is running. A stale helper
     * counts as not running. */
    fun ensureRunning(waitMs: Long = 25_000): String? {
        if (connected || tryConnect()) {
            if (!isStale()) return null
            // Fall through to relaunch: our client is replaced below.
        }
        // An explicit request ignores the back-off window left by earlier failures.
        nextAttemptAt = 0; kick()
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            if (connected && !isStale()) { return null }
            // The launch finished, whether it succeeded or not, so further waiting cannot help.
            if (!launching.get()) break
            Thread.sleep(100)
        }
        if (connected && !isStale()) { return null }
        return if (launching.get()) "starting" else lastError
    }

    private fun launch(): String? {
        if (connected || tryConnect()) {
            if (isStale()) {
                // Ask it to leave, then drop our side of the session.
                val old = hello
                Log.i(TAG, "helper is from an older install (${old?.optString("apk")}); restarting it")
                quit()
                // Gives the helper up to 2 s to close its end after QUIT.
                repeat(20) { if (connected) Thread.sleep(100) }
                // tryConnect() returns at once while sock is non-null, so the fields must be
                // cleared before reconnecting. With sock no longer this socket, the old reader's
                // exit leaves shared state alone.
                runCatching { sock?.close() }; sock = null; out = null; hello = null
                Thread.sleep(300)
            } else {
                return null
            }
        }
        if (connected || tryConnect()) return null
        // Rotate the pairing, then try up to three adb sessions, each bounded to 12 s.
        token = newToken(); port = newPort()
        var lastErr: String? = "helper did not connect"
        for (attempt in 1..3) {
            val f = pool.submit(java.util.concurrent.Callable { Adb.get(ctx).shell(launchCommand()) })
            try {
                f.get(12, TimeUnit.SECONDS)
                // Polls for up to about 5 s (25 × 200 ms plus connect time) after each adb
                // session.
                repeat(25) { if (tryConnect()) return null; Thread.sleep(200) }
            } catch (t: Throwable) {
                // Report the underlying cause rather than the executor's wrapper.
                f.cancel(true)
                val cause = (t as? java.util.concurrent.ExecutionException)?.cause ?: t
                lastErr = when (t) {
                    is java.util.concurrent.TimeoutException -> "adb session timed out"
                    else -> cause.message ?: cause.javaClass.simpleName
                }
                Log.w(TAG, "helper launch attempt $attempt failed: $lastErr")
            }
            Adb.reset()
            // Pauses of 1.5 s, 3 s and 4.5 s between attempts.
            Thread.sleep(1_500L * attempt)
        }
        return lastErr
    }

    /** Status summary: whether the helper runs, and which directions the last
     * INFO reported as active. */
    fun state(): JSONObject {
        val info = lastInfo
        val o = JSONObject().put("state", if (connected) "running" else "stopped")
        if (info != null) {
            val m = info.optString("inject")
            // A JSON null reads back through optString as the text "null", so that counts as
            // absent too.
            if (m.isNotEmpty() && m != "null") o.put("method", m)
        }
        val up = info != null && info.optString("inject").let { it.isNotEmpty() && it != "null" }
        val down = info != null && info.optString("capture").let { it.isNotEmpty() && it != "null" }
        return o.put("up", up).put("down", down)
    }

    companion object {
        const val TAG = "Tether"
        const val HELLO = 1; const val START = 2; const val STOP = 3
        const val DOWN = 4; const val UP = 5; const val INFO = 6
        const val PROBE = 7; const val QUIT = 8; const val SELFTEST = 9
        const val AUTH = 10; const val CHALLENGE = 12; const val PROOF = 14
        const val NET = 11
        const val MAX_FRAME = 1 shl 20
    }
}
