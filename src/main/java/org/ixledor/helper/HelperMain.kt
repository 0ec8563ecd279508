package org.ixledor.helper

import android.os.Build
import android.os.Process
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Semaphore
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Privileged call-audio helper.
 *
 * Wire protocol, over a single TCP connection to 127.0.0.1:
 *   frame = type byte + 4-byte big-endian length + payload
 * The helper NEVER listens on anything externally reachable; it binds
 * loopback only and the app must prove knowledge of the shared token
 * before the helper reveals anything.
 */
object HelperMain {
    const val VERSION = 3

    object F {
        const val HELLO = 1; const val START = 2; const val STOP = 3
        const val DOWN = 4; const val UP = 5; const val INFO = 6
        const val PROBE = 7; const val QUIT = 8; const val SELFTEST = 9
        const val AUTH = 10; const val NET = 11; const val CHALLENGE = 12
        const val PROOF = 14
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            ShellEnv.init()
            when (args.firstOrNull() ?: "serve") {
                "serve" -> Server(args[1].toInt(), args[2]).serveForever()
                "probe" -> println(CallAudio.probe().toString(2))
                "selftest" -> println(CallAudio.selfTest().toString(2))
                "tone" -> tone(args[1], args[2].toInt())
                "record" -> record(args[1], args[2].toInt(), args[3])
                "net" -> {
                    // Radio control from the command line; prints the resulting state.
                    if (args.size >= 3 && args[1] == "datasub") {
                        val sub = args[2].toInt()
                        println("data SIM ${args[2]}: ${Net.setDataSub(sub) ?: "ok"}")
                    } else if (args.size >= 4 && args[1] == "rat") {
                        println("slot ${args[2]} → ${args[3]}: ${Net.setRat(args[2].toInt(), args[3]) ?: "ok"}")
                    } else if (args.size >= 3) println("set ${args[1]} ${args[2]}: ${Net.set(args[1], args[2] == "on") ?: "ok"}")
                    // Gives the radio time to apply the change before its state is printed.
                    if (args.size >= 3) Thread.sleep(2500)
                    println(Net.state())
                }
                "param" -> { // sets key=value pairs and reads each key back
                    // Only arguments containing '=' are applied; every argument's key is read
                    // back.
                    args.drop(1).forEach { k -> if ('=' in k) ShellEnv.audioManager.setParameters(k); println("${k.substringBefore('=')} -> '${ShellEnv.audioManager.getParameters(k.substringBefore('='))}'") }
                }
                else -> { System.err.println("unknown command"); exitProcess(2) }
            }
            exitProcess(0)
        } catch (t: Throwable) {
            t.printStackTrace()
            exitProcess(1)
        }
    }

    private fun record(method: String, secs: Int, path: String) {
        val cap = CallAudio.openCapture(method, 16_000)
        val buf = ShortArray(320)
        java.io.FileOutputStream(java.io.File(path)).use { out ->
            val bytes = ByteArray(640)
            // Reads 20 ms frames: 320 samples at 16 kHz, 50 per second.
            repeat(secs * 50) {
                // A negative read result is treated as zero samples, so nothing is written for it.
                val n = cap.read(buf); val m = maxOf(0, n)
                for (i in 0 until m) { val v = buf[i]; bytes[i * 2] = v.toByte(); bytes[i * 2 + 1] = (v.toInt() shr 8).toByte() }
                if (n > 0) out.write(bytes, 0, n * 2)
            }
        }
        cap.stop()
        println("recorded $secs s via $method to $path")
    }

    private fun tone(method: String, secs: Int) {
        val inj = CallAudio.openInject(method, 16_000)
        println("routed to ${inj.routedTo()}")
        // The offset is the frame index times 320 samples, so the tone phase continues across
        // frames.
        repeat(secs * 50) { inj.write(CallAudio.tone(800.0, 16_000, 320, offset = it * 16_000 / 50)) }
        inj.stop()
    }

    /** Best-effort urgent-audio priority for the calling thread; on failure
     *  the thread keeps the default priority and the reason is logged. */
    internal fun audioPriority(name: String) {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (t: Throwable) {
            System.err.println("helper: $name thread keeps default priority: ${t.message}")
        }
    }

    class Server(private val port: Int, private val token: String) {
        /**
         * Socket of the latest authenticated session, swapped only under the Server lock.
         */
        @Volatile private var current: Socket? = null
        @Volatile private lateinit var out: java.io.DataOutputStream
        /**
         * The session, down and net threads all send; the lock keeps each frame's type, length and
         * payload contiguous.
         */
        private val sendLock = Any()
        @Volatile private var capture: Capture? = null
        @Volatile private var inject: Inject? = null
        @Volatile private var running = false
        // Uplink frames awaiting injection; the oldest is dropped when full.
        private val upQueue = ArrayBlockingQueue<ShortArray>(8)
        private var threads = ArrayList<Thread>()
        // Audio stats, reported in an INFO frame when a flow stops.
        private val stats = Stats()
        // Whether local call audio is muted and must be restored on stop.
        @Volatile private var localMuted = false
        @Volatile private var rate = 16_000

        private class Stats {
            var backlogSum = 0L; var backlogN = 0; var backlogMax = 0
            var queuedSum = 0L; var queuedN = 0; var queuedMax = 0
            @Volatile var capDropped = 0          // frames skipped on any catch-up
            @Volatile var upDropped = 0; @Volatile var upTrimmed = 0
            fun backlog(ms: Int) { backlogSum += ms; backlogN++; backlogMax = maxOf(backlogMax, ms) }
            fun queued(ms: Int) { queuedSum += ms; queuedN++; queuedMax = maxOf(queuedMax, ms) }
            fun reset() { backlogSum = 0; backlogN = 0; backlogMax = 0; queuedSum = 0; queuedN = 0; queuedMax = 0; capDropped = 0; upDropped = 0; upTrimmed = 0 }
            fun json(rate: Int): JSONObject = JSONObject()
                .put("captureBacklogMs", if (backlogN > 0) backlogSum / backlogN else -1L)
                .put("captureBacklogMaxMs", backlogMax)
                .put("injectQueuedMs", if (queuedN > 0) queuedSum / queuedN else -1L)
                .put("injectQueuedMaxMs", queuedMax)
                .put("captureDroppedMs", capDropped * 1000L / rate)
                .put("uplinkDroppedFrames", upDropped)
                .put("uplinkTrimmedFrames", upTrimmed)
        }

        fun serveForever() {
            val srv = java.net.ServerSocket()
            srv.reuseAddress = true
            srv.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8)
            ShellEnv.log("listening on 127.0.0.1:$port")
            // Start from unmuted local call audio where the device supports call mute.
            if (CallAudio.hasSamsungCallMute) CallAudio.localCallAudio(false, JSONArray())
            // Accept admission: cap pending unauthenticated sockets so junk
            // connections can't pin threads or fds, and drop a connection
            // that doesn't authenticate within 2 s.
            val pending = Semaphore(4)
            val pendingSocks = java.util.concurrent.ConcurrentLinkedDeque<Socket>()
            val timers = java.util.concurrent.Executors.newSingleThreadScheduledExecutor {
                Thread(it, "auth-deadline").apply { isDaemon = true }
            }
            while (true) {
                val sock = srv.accept()
                // No free slot: evict the oldest pending socket, then wait
                // briefly for a slot.
                if (!pending.tryAcquire()) {
                    // Closing the oldest pending socket makes its session read throw; its finally
                    // calls release(), which frees the slot awaited below.
                    pendingSocks.pollFirst()?.let { runCatching { it.close() } }
                    if (!pending.tryAcquire(500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                        runCatching { sock.close() }
                        continue
                    }
                }
                pendingSocks.addLast(sock)
                val released = java.util.concurrent.atomic.AtomicBoolean(false)
                // Authentication, session end and the deadline timer can each call this; the CAS
                // makes sure the slot is returned exactly once.
                val release = {
                    if (released.compareAndSet(false, true)) { pendingSocks.remove(sock); pending.release() }
                }
                // Fires after 2 s; it only closes sockets that have not authenticated by then.
                timers.schedule(Runnable {
                    if (released.compareAndSet(false, true)) {
                        pendingSocks.remove(sock); pending.release(); runCatching { sock.close() }
                    }
                }, 2, java.util.concurrent.TimeUnit.SECONDS)
                Thread({
                    val quit = try {
                        sock.tcpNoDelay = true
                        session(sock, release)
                    } catch (t: Exception) {
                        ShellEnv.log("session ended: $t")
                        false
                    } finally {
                        // Inside the lambda `this` is the Server, the same lock session() takes
                        // during handover, so only the session still owning `current` stops the
                        // flow.
                        synchronized(this) {
                            if (current === sock) { stop(); current = null }
                        }
                        runCatching { sock.close() }
                        release()
                    }
                    // Exits only after the flow is stopped and the socket is closed.
                    if (quit) exitProcess(0)
                }, "session").start()
            }
        }

        /** HMAC-SHA256 keyed with the token over label ‖ a ‖ b. */
        private fun hmac(label: String, a: ByteArray, b: ByteArray): ByteArray {
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(javax.crypto.spec.SecretKeySpec(token.toByteArray(), "HmacSHA256"))
            mac.update(label.toByteArray()); mac.update(a); mac.update(b)
            return mac.doFinal()
        }

        /** @return true if the client asked the helper to quit. */
        private fun session(s: Socket, authDone: () -> Unit): Boolean {
            val inp = java.io.DataInputStream(s.getInputStream().buffered())
            val outp = java.io.DataOutputStream(s.getOutputStream().buffered())
            // Bound the pre-auth window: a client that never finishes the
            // handshake is dropped, not held forever.
            s.soTimeout = 2000

            // Challenge-response: we nonce first so the proof can't be replayed.
            val nonce = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            outp.writeByte(F.CHALLENGE); outp.writeInt(nonce.size); outp.write(nonce); outp.flush()
            if (inp.readUnsignedByte() != F.AUTH) return false
            // The AUTH payload must be exactly 48 bytes: a 16-byte client nonce followed by a
            // 32-byte HMAC-SHA256 proof.
            if (inp.readInt() != 48) return false
            val cnonce = ByteArray(16).also { inp.readFully(it) }
            val cproof = ByteArray(32).also { inp.readFully(it) }
            // Checks the client's proof against HMAC over our nonce then its nonce, comparing the
            // full 32 bytes with MessageDigest.isEqual rather than an early-exit loop.
            if (!java.security.MessageDigest.isEqual(cproof, hmac("tether-helper app", nonce, cnonce))) {
                ShellEnv.log("bad proof"); return false
            }
            // The helper's proof uses a different label and swaps the nonce order, so the client's
            // own proof can never be echoed back as a valid reply.
            val proof = hmac("tether-helper helper", cnonce, nonce)
            // Client is authenticated: free its pending slot.
            authDone()
            // The pending slot is already freed here, so the 2 s deadline timer finds `released`
            // set and leaves this socket open.
            outp.writeByte(F.PROOF); outp.writeInt(proof.size); outp.write(proof); outp.flush()
            // Streaming sessions can sit idle between frames, so the pre-auth read timeout is
            // lifted once authenticated.
            s.soTimeout = 0
            // Latest-wins handover: a fresh authenticated session supersedes
            // the current one.
            synchronized(this) {
                val prev = current
                if (prev != null && prev !== s) runCatching { prev.close() } // its session() throws → exits → stop()
                current = s
                // The superseded session's finally block sees `current` pointing at the new socket
                // and skips stop(), so the running flow is stopped here instead.
                stop() // clean slate for the new session
            }
            // Reassigned only after stop() has joined the old flow's threads, so later frames go
            // to the new client.
            out = outp
            send(F.HELLO, JSONObject()
                .put("pid", Process.myPid()).put("uid", Process.myUid())
                .put("sdk", Build.VERSION.SDK_INT).put("version", VERSION)
                .put("apk", System.getProperty("java.class.path") ?: "")
                .toString().toByteArray())
            while (true) {
                val type = try { inp.readUnsignedByte() } catch (e: Exception) {
                    return false // peer gone: end this session only
                }
                val len = inp.readInt()
                // Rejects negative lengths and anything over 1 MiB before allocating the payload
                // buffer.
                if (len < 0 || len > 1 shl 20) return false
                val payload = ByteArray(len).also { inp.readFully(it) }
                when (type) {
                    F.START -> start(JSONObject(String(payload)))
                    F.STOP -> stop()
                    F.UP -> {
                        // UP payloads are 16-bit little-endian PCM; an odd trailing byte is
                        // ignored.
                        val pcm = ShortArray(len / 2)
                        for (i in pcm.indices) {
                            pcm[i] = ((payload[i * 2].toInt() and 0xff) or
                                    (payload[i * 2 + 1].toInt() shl 8)).toShort()
                        }
                        // offer fails once 8 frames are queued; the oldest is discarded until the
                        // new frame fits.
                        while (!upQueue.offer(pcm)) { upQueue.poll(); stats.upDropped++ }
                    }
                    F.NET -> {
                        // Runs on its own thread and answers with the resulting
                        // network state.
                        val req = runCatching { JSONObject(String(payload)) }.getOrElse { JSONObject() }
                        Thread({
                            val err =
                                if (req.optString("what") == "dataSub") Net.setDataSub(req.optInt("sub", -1))
                                else if (req.optString("what") == "rat") Net.setRat(req.optInt("slot", -1), req.optString("mode"))
                                else if (req.has("what")) Net.set(req.optString("what"), req.optBoolean("on"))
                                else null
                            // Waits only when a change was requested; a bare state query answers
                            // at once.
                            if (req.has("what")) Thread.sleep(1500) // let the change settle before reading state
                            info(JSONObject().put("net", Net.state().also { if (err != null) it.put("err", err) }))
                        }, "net").start()
                    }
                    // PROBE and SELFTEST stop any running flow before touching the audio devices.
                    F.PROBE -> { stop(); info(JSONObject().put("probe", CallAudio.probe())) }
                    F.SELFTEST -> { stop(); info(JSONObject().put("selftest", CallAudio.selfTest())) }
                    F.QUIT -> return true  // the helper exits after this session
                }
            }
        }

        private fun send(type: Int, payload: ByteArray) {
            synchronized(sendLock) {
                out.writeByte(type); out.writeInt(payload.size); out.write(payload); out.flush()
            }
        }

        /**
         * Send failures are swallowed, so INFO is best-effort and a dead peer does not throw here.
         */
        private fun info(o: JSONObject) = runCatching { send(F.INFO, o.toString().toByteArray()) }

        private fun start(cfg: JSONObject) {
            // A second START replaces the running flow and emits its stats first.
            stop()
            val rate = cfg.optInt("rate", 16_000)
            this.rate = rate
            val errs = JSONArray()
            val capPref = cfg.optString("capture", "auto")
            val injPref = cfg.optString("inject", "auto")
            val capMethods = if (capPref == "auto") CallAudio.captureMethods else listOf(capPref)
            val injMethods = if (injPref == "auto") CallAudio.injectMethods else listOf(injPref)
            // The intercept method is retried while its error says it's not
            // available in the current mode, until waitMs has passed; other
            // failures are recorded and the next method is tried.
            val deadline = System.currentTimeMillis() + cfg.optLong("waitMs", 4000)
            // One deadline covers both the capture and the inject opens, so retries on capture
            // shorten the wait left for inject.
            fun <T> openWithFallback(methods: List<String>, what: String, open: (String) -> T): T? {
                for (m in methods) while (true) {
                    try { return open(m) } catch (t: Throwable) {
                        val desc = CallAudio.describe(t)
                        if (m == "intercept" && desc.contains("not available in mode") &&
                            System.currentTimeMillis() < deadline) { Thread.sleep(150); continue }
                        errs.put("$what:$m $desc"); break
                    }
                }
                return null
            }
            val cap = openWithFallback(capMethods, "capture") { CallAudio.openCapture(it, rate) }
            val inj = openWithFallback(injMethods, "inject") { CallAudio.openInject(it, rate) }
            capture = cap; inject = inj
            // Mute the local call audio while the flow runs.
            running = true; localMuted = true
            // Drops uplink frames left over from a previous flow.
            upQueue.clear()
            val ear = CallAudio.localCallAudio(true, errs)
            stats.reset()

            cap?.also { c ->
                threads += Thread({
                    audioPriority("down")
                    // 20 ms of frames: 320 at 16000 Hz.
                    val chunk = rate / 50
                    val buf = ShortArray(chunk)
                    val bytes = ByteArray(chunk * 2) // sized to the rate
                    var overBudget = 0
                    while (running) {
                        val n = c.read(buf)
                        // A zero read is retried; a negative one ends the down thread.
                        if (n <= 0) { if (n < 0) break; continue }
                        // Measure the buffered capture backlog and skip it
                        // when it stays over budget.
                        val q = c.backlogFrames()
                        if (q >= 0) {
                            // Backlog in ms: 480 queued frames at 16000 Hz gives 30 ms.
                            stats.backlog(q * 1000 / rate)
                            if (q > chunk) { // more than 20 ms queued
                                if (++overBudget >= 5) { // 100 ms over budget: catch up
                                    // Keeps about 10 ms: with 800 queued at 16000 Hz, 640 are
                                    // skipped and 160 remain. The chunk just read is not sent
                                    // either.
                                    val skip = q - rate / 100 // down to ≤10 ms
                                    stats.capDropped += skip
                                    skip(c, skip, chunk)
                                    overBudget = 0
                                    continue
                                }
                            } else overBudget = 0
                        }
                        for (i in 0 until n) {
                            val v = buf[i]
                            bytes[i * 2] = v.toByte(); bytes[i * 2 + 1] = (v.toInt() shr 8).toByte()
                        }
                        // Only the n samples actually read are sent; a send failure ends the
                        // thread.
                        try { send(F.DOWN, bytes.copyOf(n * 2)) } catch (e: Exception) { break }
                    }
                }, "down").also { it.start() }
            }
            inj?.also { j ->
                threads += Thread({
                    audioPriority("up")
                    var trims = 0
                    var sinceQ = 0
                    while (running) {
                        val pcm = upQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
                        // While two or more frames stay queued, drop the oldest
                        // one every 50 frames.
                        if (upQueue.size >= 2) {
                            // After 50 consecutive polls with two or more frames still waiting,
                            // one frame is dropped to shrink the delay.
                            if (++trims >= 50) {
                                upQueue.poll()
                                stats.upTrimmed++
                                trims = 0
                            }
                        } else trims = 0
                        try { j.write(pcm) } catch (e: Exception) { break }
                        // Injection queue depth, every 10 frames.
                        if (++sinceQ % 10 == 0) {
                            val q = j.queuedFrames()
                            if (q >= 0) stats.queued(q * 1000 / rate)
                        }
                    }
                }, "up").also { it.start() }
            }
            info(JSONObject()
                .put("capture", cap?.name ?: JSONObject.NULL)
                .put("inject", inj?.name ?: JSONObject.NULL)
                .put("routed", inj?.routedTo() ?: JSONObject.NULL)
                .put("earpiece", ear)
                .put("errors", errs)
                .put("buffers", JSONObject()
                    .put("captureFrames", cap?.bufferFrames() ?: 0)
                    .put("injectFrames", inj?.bufferFrames() ?: 0)
                    .put("injectLatencyMs", inj?.latencyMs() ?: -1)))
        }

        /** Discard up to [frames] captured frames in reads of at most [chunk]. */
        private fun skip(c: Capture, frames: Int, chunk: Int) {
            val sink = ShortArray(chunk)
            var left = frames
            while (left > 0) {
                // The final partial read uses an array of exactly `left` frames so it never
                // discards more than asked.
                val n = c.read(if (left >= chunk) sink else ShortArray(left))
                if (n <= 0) return
                left -= n
            }
        }

        private fun stop() {
            // Stats go out before `running` is cleared and only if a flow was active, so each flow
            // reports once.
            if (running) info(JSONObject().put("stats", stats.json(rate))) // final numbers for the flow
            running = false
            // The up thread polls with a 100 ms timeout, so it sees `running` false well within
            // the 500 ms join.
            for (t in threads) t.join(500)
            threads.clear()
            capture?.stop(); capture = null
            inject?.stop(); inject = null
            // Unmute the local call audio last.
            if (localMuted) { localMuted = false; CallAudio.localCallAudio(false, JSONArray()) }
        }
    }
}
