package org.ixledor.link

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import org.ixledor.TetherApp
import org.ixledor.adb.Adb
import org.ixledor.audio.HelperBridge
import org.ixledor.audio.OpusCodec
import org.ixledor.audio.PcmuCodec
import org.ixledor.audio.VoiceCodec
import org.ixledor.core.AudioFrame
import org.ixledor.core.LinkPolicy
import org.ixledor.core.LinkRules
import org.ixledor.core.Message
import org.ixledor.core.Phone
import org.ixledor.core.Ussd
import org.ixledor.core.idRanges
import org.ixledor.core.paginate
import org.ixledor.telecom.CallRegistry
import org.json.JSONArray
import org.json.JSONObject

/**
 * The live heart of the app: holds the connections, fans events out to the
 * connected centrals, and drives the single call-audio session.
 */
class Hub(private val app: TetherApp) : ConnectionListener {
    val conns = CopyOnWriteArrayList<Connection>()
    val helper = HelperBridge(app)
    val share = ShareProxy(app).also { it.sharing = app.prefs.getBoolean("share_vpn", false) }
    private val work = Executors.newSingleThreadScheduledExecutor { Thread(it, "hub") }
    // call-audio control runs on its own lane so it never queues behind `work`
    private val audioCtl = Executors.newSingleThreadScheduledExecutor { Thread(it, "audio-ctl") }
    // send-outcome correlation: local request id -> (connection, client request id)
    private val smsRequests = java.util.concurrent.ConcurrentHashMap<Int, Pair<Connection, Int>>()
    // change listeners: the foreground Activity registers so the UI updates live
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Call-audio session state: codec bound to one client, frame sequence numbers, latency stats. */
    inner class AudioSession {
        @Volatile var target: Connection? = null           // client receiving the downlink
            private set
        private val am = app.getSystemService(android.media.AudioManager::class.java)
        private var savedVolume = -1
        @Volatile private var codec: VoiceCodec? = null
        @Volatile var running = false
            private set
        // guards owner changes and the start/stop/retarget of the audio stream
        private val lock = java.util.concurrent.locks.ReentrantLock()
        private var startedAt = 0L
        private var restarts = 0
        // latency stats
        @Volatile var downFrames = 0L
            private set
        @Volatile var encodeNanos = 0L
            private set
        @Volatile var decodeNanos = 0L
            private set
        @Volatile var echoNanos = 0L
            private set
        @Volatile var echoCount = 0
            private set
        // Written by the capture callback and read by onUplink.
        private val sentAt = LongArray(1024)     // frame seq -> send nanoTime (round-trip latency)
        // reset the latency counters
        fun resetStats() { downFrames = 0; encodeNanos = 0; upFrames = 0; decodeNanos = 0;
            echoNanos = 0; echoCount = 0; upLost = 0 }
        // a replacing connection inherits the audio ownership of the one it replaces
        fun handOver(old: Connection, new: Connection) { lock.withLock { if (owner === old) owner = new } }
        private var lastUpSeq = -1               // continuity of the incoming uplink; small
        @Volatile var upLost = 0                 // gaps are filled with concealment
            private set
        private var backwards = 0                // consecutive frames from behind: a peer that
                                                 // restarted its counter has to be followed, not dropped

        @Volatile var uplinkMuted = false          // the client's mic, pushed with call.mute
        private var seq = 0

        // The client that owns the audio of the current call; the downlink target follows it.
        @Volatile var owner: Connection? = null
            private set
        // the owner the apps were last told about: a change re-announces the calls
        private var announcedOwner: Connection? = null

        // a call action from a client makes it the audio owner
        fun claim(c: Connection) {
            c.lastAction = android.os.SystemClock.elapsedRealtime()
            lock.withLock { owner = c }
            audioCtl.execute { reconcile() }
        }

        /** Recompute the audio owner. Tries for the lock for at most [waitMs]; returns false, and does
         *  NOT update the owner, if someone else holds it. */
        fun updateOwner(waitMs: Long): Boolean {
            // onCall runs this on the CallRegistry listener thread. The timed tryLock keeps a long
            // reconcile from blocking the call announcement for more than waitMs.
            if (!lock.tryLock(waitMs, TimeUnit.MILLISECONDS)) return false
            try { updateOwnerLocked() } finally { lock.unlock() }
            return true
        }
        private fun updateOwnerLocked(): Boolean {
            val cur = owner
            val live = targets()
            // An owner that is no longer in targets() (closed, pending or not admitted) always
            // loses ownership first.
            if (owner != null && owner !in live) owner = null
            if (!CallRegistry.wantsAudio() && CallRegistry.list().none { it.state == "dialing" || it.state == "connecting" }) {
                // no call wants audio: keep the owner only while it acted in the last 5 s
                val o = owner
                // With no call wanting audio and none dialing or connecting, an owner is dropped
                // once its last action is more than 5000 ms old.
                if (o != null && android.os.SystemClock.elapsedRealtime() - o.lastAction > 5000L) owner = null
            } else if (owner == null) {
                // a call wants audio but nobody claimed it: the most recently active client,
                // else the first iPhone, else the first client
                owner = live.maxByOrNull { it.lastAction }?.takeIf { it.lastAction > 0L } ?: live.firstOrNull { it.kind == "iphone" } ?: live.firstOrNull()
            }
            return owner !== cur
        }

        /** Re-evaluate the audio: start, stop or move it to the current owner. */
        fun reconcile() {
            // The lock is held for the whole reconcile; more than 300 ms is logged.
            val t0 = android.os.SystemClock.elapsedRealtime()
            lock.lock()
            try {
                reconcileLocked()
            } finally {
                lock.unlock()
                val ms = android.os.SystemClock.elapsedRealtime() - t0
                if (ms > 300L) android.util.Log.w(TAG, "audio reconcile held the lock $ms ms")
            }
        }
        private fun reconcileLocked() {
            updateOwnerLocked()
            val o = owner
            // Compared with the owner last announced, not with the owner before updateOwnerLocked,
            // so a change made by updateOwner from onCall is still announced here.
            val changed = o !== announcedOwner
            announcedOwner = o
            // want already implies o is non-null, which the o!! on the next line relies on.
            val want = o != null && o.isUp() && CallRegistry.wantsAudio() && !paused
            // Only one branch runs per reconcile. checkMethods and the mute re-check happen only
            // when the stream is already running for the right client.
            if (want && !running) start(o!!)
            else if (!want && running) stop(true)
            else if (running && o != null && target !== o) retarget(o)
            // re-assert the local mute on every reconcile; re-muting an already-muted mic is a no-op
            else if (running) { checkMethods(); muteLocalMic(true) }
            // the owner changed: re-announce the calls so the new owner picks up the audio
            if (changed) broadcastCalls()
            // Lost the helper: bring it back over adb.
            if (!helper.connected && app.prefs.getBoolean("adb_paired", false)) helper.kick()
        }

        // paused while the helper's audio self-test runs
        @Volatile private var paused = false
        // Blocks until a reconcile has run on the audio lane, so the stream is stopped before
        // pause returns. It must not be called from the audio-ctl thread, since it waits on that
        // thread.
        fun pause() { paused = true; audioCtl.submit { reconcile() }.get() }
        // resume does not wait; the stream restarts on that reconcile or on the next periodic one.
        fun resume() { paused = false; audioCtl.execute { reconcile() } }

        // Runs [use] under the codec's monitor while it is still the running codec, so a retarget or
        // stop, which release it under the same monitor, cannot free it mid-encode or mid-decode.
        private fun <T> VoiceCodec.ifCurrent(use: (VoiceCodec) -> T): T? =
            synchronized(this) { if (running && codec === this) use(this) else null }

        // Opus when the client offers it and it is available, else PCMU.
        private fun codecFor(c: Connection): VoiceCodec = runCatching {
            if ("opus" in c.codecs && OpusCodec.available()) OpusCodec()
            else PcmuCodec()
        }.getOrElse {
            android.util.Log.w(TAG, "opus init failed, using pcmu", it)
            PcmuCodec()
        }

        // 64000 for PCMU is the G.711 rate of 8000 samples of 8 bits a second.
        private fun startMessage(k: VoiceCodec): Message = Message("audio.start", JSONObject()
            .put("codec", k.name).put("rate", k.rate).put("ms", 20).put("up", true)
            .put("bitrate", if (k is OpusCodec) k.bitrate else 64_000))

        private var lastNoHelperLog = 0L

        private fun start(c: Connection) {
            // No call audio without the helper: ask for it and retry on a later reconcile.
            if (!helper.connected || helper.isStale()) {
                helper.kick()
                val now = android.os.SystemClock.elapsedRealtime()
                if (now - lastNoHelperLog > 5000) {
                    lastNoHelperLog = now
                    android.util.Log.w(TAG, "no call audio yet: helper not running, starting it")
                }
                return
            }
            val k = codecFor(c)
            // lastUpSeq = -1 makes the first uplink frame count as distance 1. All of this is set
            // before the capture callback is installed.
            codec = k; target = c; seq = 0; lastUpSeq = -1; restarts = 0; running = true; uplinkMuted = false
            startedAt = android.os.SystemClock.elapsedRealtime()
            helper.onDown = { pcm ->
                val t = target; val k2 = codec
                if (t != null && k2 != null && running) {
                    // encode may return several payloads for one PCM block; each gets its own
                    // sequence number.
                    val e0 = System.nanoTime(); val pay = k2.ifCurrent { it.encode(pcm) } ?: emptyList(); encodeNanos += System.nanoTime() - e0; downFrames++
                    for (p in pay) {
                        // sentAt is a ring of 1024 slots indexed by the low 10 bits of the frame
                        // counter: seq 1500 lands in slot 476. The wire carries only the low 16
                        // bits.
                        val s = seq++; sentAt[s and 1023] = e0
                        t.sendAudio(AudioFrame(k2.id, s and 0xFFFF, p).encoded())
                    }
                }
            }
            quietLocalEarpiece(true)
            // The inject method comes from the "inject" pref, which the self-test rewrites.
            helper.start(k.rate, "auto", app.prefs.getString("inject", "auto") ?: "auto")
            c.sendUrgent(startMessage(k))
            muteLocalMic(true)
            LinkService.running?.peripheral?.tune(c.transport.address, true)
            android.util.Log.i(TAG, "call audio started: ${k.name} @ ${k.rate} to ${c.name}")
        }

        // Move the call audio to another client: a fresh stream with its own codec.
        private fun retarget(c: Connection) {
            val old = target; val k = codecFor(c); val prev = codec
            // The new codec and target are installed before the old codec is released, under its
            // monitor, once an encode or decode still running with it has finished.
            target = c; codec = k; seq = 0; lastUpSeq = -1    // a client switch is a fresh stream
            uplinkMuted = false                               // the new device's mic state is announced next
            prev?.let { synchronized(it) { it.release() } }
            old?.sendUrgent(Message("audio.stop"))
            if (old != null) LinkService.running?.peripheral?.tune(old.transport.address, false)
            c.sendUrgent(startMessage(k))
            LinkService.running?.peripheral?.tune(c.transport.address, true)
            android.util.Log.i(TAG, "call audio moved from ${old?.name} to ${c.name}")
            refresh()
        }

        // The helper reports which capture/inject methods it selected; restart it (at most three
        // times) when it is not intercepting both.
        private fun checkMethods() {
            val info = helper.lastInfo ?: return
            val cap = info.optString("capture"); val inj = info.optString("inject")
            if (cap == "intercept" && inj == "intercept") return
            // At most three restarts, and none within 1500 ms of the last start, so the helper has
            // time to report its methods.
            if (restarts >= 3 || android.os.SystemClock.elapsedRealtime() - startedAt < 1500) return
            restarts++
            android.util.Log.w(TAG, "helper using capture=$cap inject=$inj; retry $restarts")
            startedAt = android.os.SystemClock.elapsedRealtime()
            // A restart always asks for "auto" inject and ignores the pref; 16000 applies only if
            // no codec is set.
            helper.start(codec?.rate ?: 16000, "auto", "auto")
        }

        /** Stop the call audio; with [sendStop] the client is told first. */
        fun stop(sendStop: Boolean = true) = lock.withLock { stopLocked(sendStop) }
        private fun stopLocked(sendStop: Boolean) {
            if (!running) return
            running = false
            helper.onDown = null             // stop the capture callback first,
            helper.stop()                      // silence injection,
            val t = target
            if (sendStop && t != null) t.sendUrgent(Message("audio.stop"))   // tell the client,
            codec?.let { synchronized(it) { it.release() } }   // and only then free the codec
            codec = null; target = null
            muteLocalMic(false)
            quietLocalEarpiece(false)
            if (t != null) LinkService.running?.peripheral?.tune(t.transport.address, false)
            android.util.Log.i(TAG, "call audio stopped (down $downFrames frames, avg encode ${if (downFrames>0) encodeNanos/downFrames/1000 else 0} µs; up $upFrames frames, avg decode ${if (upFrames>0) decodeNanos/upFrames/1000 else 0} µs)")
        }

        // Mute the phone's own mic while the call is bridged (pref mute_local_mic).
        private fun muteLocalMic(on: Boolean) {
            if (!app.prefs.getBoolean("mute_local_mic", true)) return
            // Acts only when the mute state differs; with pref mute_local_mic off it never touches
            // the mic in either direction.
            if (CallRegistry.isMuted() == on) return
            if (CallRegistry.mute(on)) android.util.Log.i(TAG, "Android phone mic ${if (on) "muted" else "unmuted"} for bridged call")
        }

        // Turn the earpiece down to its minimum while bridged; restore the saved volume afterwards.
        private fun quietLocalEarpiece(on: Boolean) {
            try {
                if (on) {
                    // The volume is saved only while nothing is saved yet, so a second quiet call
                    // does not overwrite it with the minimum.
                    if (savedVolume < 0) savedVolume = am.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL)
                    am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL,
                        am.getStreamMinVolume(android.media.AudioManager.STREAM_VOICE_CALL), 0)
                } else if (savedVolume >= 0) {
                    am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, savedVolume, 0)
                    // -1 marks that nothing is saved, so a later restore is a no-op.
                    savedVolume = -1
                }
            } catch (e: Throwable) { android.util.Log.w(TAG, "volume change refused: ${e.message}") }
        }

        @Volatile var upFrames = 0L              // incoming client-mic audio, for diagnostics
            private set

        /** An uplink frame from the client arrives (read loop); inject it as the call's mic. */
        fun onUplink(payload: ByteArray) {
            val k = codec ?: return
            val f = AudioFrame.parse(payload) ?: return
            if (f.codec != k.id) return
            val t0 = System.nanoTime()
            // distance from the previous frame, modulo the 16-bit sequence
            val distance = if (lastUpSeq < 0) 1 else ((f.seq - lastUpSeq) and 0xFFFF)
            if (distance == 0 || distance > 32768) {
                // A duplicate or a frame from behind is dropped, EXCEPT when the peer restarted its
                // counter, which looks identical: three in a row say it really is a new stream.
                if (distance == 0 || ++backwards < 3) return
                android.util.Log.i(TAG, "uplink sequence restarted ($lastUpSeq → ${f.seq}): following it")
            }
            backwards = 0; lastUpSeq = f.seq
            // one or two lost frames are filled with the codec's concealment
            if (distance in 2..3) {
                repeat(distance - 1) {
                    // A muted uplink still injects silence of the same length, so the call keeps
                    // getting frames at the same pace.
                    k.ifCurrent { it.conceal() }?.let { helper.up(if (uplinkMuted) ShortArray(it.size) else it) }
                    upLost++
                }
            }
            k.ifCurrent { it.decode(f.payload) }?.let { p ->
                val t1 = System.nanoTime(); decodeNanos += (t1 - t0); upFrames++
                // round trip: the downlink frame with the same seq
                sentAt[f.seq and 1023].takeIf { it != 0L }?.let { sent ->
                    (t1 - sent).takeIf { it < 1_000_000_000L }?.let { echoNanos += it; echoCount++ }
                }
                helper.up(if (uplinkMuted) ShortArray(p.size) else p)   // PCM into the call-audio lane
            }
        }
    }
    val audio = AudioSession()
    private val radioPushPending = java.util.concurrent.atomic.AtomicBoolean(false)
    // cid -> when its "ended" was announced, so each call's end goes out once
    private val endedSent = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // debounce for the unread set pushed on SMS changes
    private val unreadPushPending = java.util.concurrent.atomic.AtomicBoolean(false)
    @Volatile private var lastUnread = ""

    /** The unread ids; "all" tells whether the list is complete. */
    private fun unreadMessage(ids: List<Long>): Message =
        Message("sms.unread", JSONObject()
            .put("ids", JSONArray(ids)).put("all", ids.size < 3000))

    // slow lane for blocking helper/adb work, kept off `work`
    private val slow = Executors.newSingleThreadExecutor { Thread(it, "hub-slow") }
    /**
     * A failure is logged and the executor thread keeps running.
     */
    private fun slowBg(block: () -> Unit) { slow.execute { runCatching(block).onFailure { android.util.Log.e(TAG, "hub task failed", it) } } }
    private fun bg(block: () -> Unit) { work.execute { runCatching(block).onFailure { android.util.Log.e(TAG, "hub task failed", it) } } }
    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)
    /**
     * A throwing listener does not stop the others.
     */
    fun refresh() { listeners.forEach { runCatching { it() } } }
    private val started = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Wire the long-lived background machinery. Idempotent. */
    fun startBackground() {
        // Only the first call gets through; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        helper.listen()
        helper.onChange = { refresh(); bg { pushStatus() } }
        // A fail-safe left armed in the prefs is armed again after a restart.
        if (app.prefs.getBoolean("airplane_by_tether", false)) bg { airplaneFailSafe(true) }
        CallRegistry.addListener { info -> onCall(info) }
        app.sms.observe { sms ->
            app.forward.onSms(sms, !forwardable(sms))    // the forwarder is told whether the text is blocked
            if (forwardable(sms)) targets().forEach { t ->
                t.send(Message("sms.new", JSONObject().put("item", sms.json())))
                // an unmuted thread wakes sleeping BLE clients
                if (!app.lists.isMuted(sms.thread)) wake(t)
            }
        }
        // Prime the call-log cursor WITHOUT pushing: history must not replay as "recent".
        bg { if (lastCallId < 0) lastCallId = app.callLog.since(0, 1).lastOrNull()?.id ?: 0 }
        app.callLog.observe { app.plus.callLogChanged(); bg { pushRecentCalls() } }
        app.sms.setChangeListener {
            // Debounce: the first change schedules one push 2 s later, and changes in between fold
            // into it. The flag is cleared before reading, so a change during the read schedules
            // another push.
            if (unreadPushPending.compareAndSet(false, true)) work.schedule({
                unreadPushPending.set(false)
                app.sms.unreadIds()?.let { ids ->
                    val key = ids.joinToString(",")
                    // The joined id list is compared with the last one sent, so an unchanged
                    // unread set is not broadcast again.
                    if (key != lastUnread) { lastUnread = key; broadcast(unreadMessage(ids)) }
                }
            }, 2, TimeUnit.SECONDS)
        }
        app.sims.watch {
            // Same 2 s debounce for SIM changes.
            if (radioPushPending.compareAndSet(false, true)) {
                work.schedule({ radioPushPending.set(false); runCatching { pushStatus() } }, 2, TimeUnit.SECONDS)
            }
        }
        // Watchdog: status, helper and ping every minute.
        work.scheduleWithFixedDelay({
            runCatching { pushStatus(); watchdog() }.onFailure { android.util.Log.e(TAG, "watchdog", it) }
        }, 60, 60, TimeUnit.SECONDS)
        // drop connections stalled in the middle of a record
        work.scheduleWithFixedDelay({ runCatching { stallCheck() } }, 5, 5, TimeUnit.SECONDS)
        // keep the LE link to the paired central alive
        work.scheduleWithFixedDelay({ runCatching { lePulse() } }, 30, 30, TimeUnit.SECONDS)
        pulseBurst()
        // call-audio reconcile every second, on the audio lane
        audioCtl.scheduleWithFixedDelay({ runCatching { audio.reconcile() }.onFailure { android.util.Log.e(TAG, "audio reconcile", it) } }, 1, 1, TimeUnit.SECONDS)
        audioCtl.execute { keepHelperWarm() }
        // Re-assert share and keep the BLE advertising up.
        work.scheduleWithFixedDelay({
            // Separate runCatching calls, so a share failure does not skip advertising.
            runCatching { share.refresh() }
            runCatching { LinkService.running?.peripheral?.ensureAdvertising() }
        }, 2, 10, TimeUnit.SECONDS)
        // Warm up the Opus codec on a low-priority thread.
        Thread({
            runCatching {
                val w = OpusCodec()
                repeat(300) { i ->
                    val pcm = ShortArray(320)
                    // A synthetic sawtooth of 320 samples between -1000 and 999; at 16 kHz that is
                    // one 20 ms frame.
                    for (j in pcm.indices) pcm[j] = (((j * 37 + i) % 2000) - 1000).toShort()
                    for (u in w.encode(pcm)) w.decode(u)
                }
            }
        }, "opus-warmup").apply { priority = Thread.MIN_PRIORITY; start() }
    }

    // a test may confine the hub to one transport...
    @Volatile var exclusive: Transport? = null
    // ...or to a set of transports
    @Volatile var exclusiveSet: Set<Transport>? = null
    // ...or the fanout (targets()) to one client kind
    @Volatile var onlyKind: String? = null

    // a dry connection (or, in a dry run, any admitted one) must not change the phone
    private fun dry(c: Connection) = c.transport.dry || dryRun && admits(c)

    override fun admits(c: Connection): Boolean {
        val ex = exclusive
        val set = exclusiveSet
        // Both confinements apply together; a null one admits everything.
        return (ex == null || ex === c.transport) && (set == null || c.transport in set)
    }

    /** Live connections a message should actually reach: up, paired and admitted. */
    fun targets(): List<Connection> = conns.filter { it.isUp() && !it.pending && admits(it) && (onlyKind == null || it.kind == onlyKind) }

    /**
     * The audio target first, else the first target.
     */
    val conn: Connection? get() = audio.target ?: targets().firstOrNull()

    fun broadcast(m: Message) = targets().forEach { it.send(m) }
    fun onTransport(t: Transport) { Connection(t, app.keys, this).start() }


    // ---- ConnectionListener (called FROM reader threads) ----
    override fun onEstablished(c: Connection, newlyPaired: Boolean) {
        if (!admits(c)) { c.close("link reserved by a test"); return }
        // A new peer waits for its pairing code to be confirmed; it gets 5 minutes.
        if (c.pending) {
            // A pending connection is in conns but excluded from targets(), so it gets no fan-out
            // until pair.confirm.
            conns.add(c)
            LinkLog.add("pairing from ${LinkLog.short(c.transport.address)}: waiting for the code to be confirmed")
            // Closes only if still pending after 5 minutes; a confirmed connection is left alone.
            work.schedule({ if (c.pending) c.close("pairing code not confirmed") }, 5, TimeUnit.MINUTES)
            refresh(); return
        }
        app.keys.central(c.peerKey)?.let { c.name = it.name; c.kind = it.kind }
        // One identity, one connection: the new one replaces the old and keeps its audio ownership.
        val older = conns.filter { it !== c && it.peerKey.contentEquals(c.peerKey) }
        // Added before the older ones close, so their onClosed still finds this address in use
        // when the new link shares it.
        conns.add(c)
        older.forEach {
            // The replacement inherits the most recent action time, so the owner fallback by
            // lastAction still prefers this identity.
            c.lastAction = maxOf(c.lastAction, it.lastAction)
            audio.handOver(it, c)
            // Closed only after the handover, so ownership moves to c before the old link's
            // onClosed triggers a reconcile.
            it.close("replaced")
        }
        lastClientSeen = android.os.SystemClock.elapsedRealtime()
        LinkService.running?.peripheral?.setLinked(true)
        LinkLog.add("link up (${c.name}, ${c.transport.label}) from ${LinkLog.short(c.transport.address)}")
        refresh()
        // the calls that are ringing or live right now
        c.send(Message("call.list", JSONObject().put("calls",
            JSONArray(CallRegistry.list().map { callJson(it, c) }))))
        // remember an iPhone's Bluetooth address and hold its LE link
        if (c.transport.label != "memory" && c.kind == "iphone" &&
            android.bluetooth.BluetoothAdapter.checkBluetoothAddress(c.transport.address)) {
            // The memory transport and addresses that are not Bluetooth addresses are never
            // remembered.
            app.prefs.edit().putString("central_bt_address", c.transport.address).apply()
            LinkService.running?.peripheral?.holdLe(c.transport.address)
        }
        LinkService.running?.peripheral?.tune(c.transport.address, audio.target === c || audio.owner === c)
        audioCtl.execute { audio.reconcile() }
        bg { pushStatus() }                                // sends its OWN audio flag per client
    }
    override fun onClosed(c: Connection) {
        lastClientSeen = android.os.SystemClock.elapsedRealtime()
        // remove is false for a connection that was never added (e.g. refused by admits), so this
        // cleanup runs once per connection.
        if (conns.remove(c)) {
            if (conns.none { it.isUp() }) LinkService.running?.peripheral?.setLinked(false)
            // Release the LE side only when no connection to this address remains.
            if (conns.none { it.transport.address == c.transport.address }) {
                LinkService.running?.peripheral?.untune(c.transport.address)
                LinkService.running?.peripheral?.releaseLe(c.transport.address)
                pulseBurst()
                // after a short grace, close the LE connection of a closed L2CAP link
                if (c.transport.label == "l2cap") {
                    val addr = c.transport.address
                    // The address is checked again after 3 s; a link that came back in the
                    // meantime keeps its LE connection.
                    work.schedule({
                        val stillUp = conns.any { it.transport.address == addr }
                        if (!stillUp) LinkService.running?.peripheral?.closeLeConnection(addr)
                    }, 3, TimeUnit.SECONDS)
                }
            }
            // nothing paired any more: drop the LE keepers and the remembered address
            if (!app.keys.isPaired()) {
                LinkService.running?.peripheral?.dropKeepers()
                app.prefs.edit().remove("central_bt_address").apply()
            }
            audioCtl.execute { audio.reconcile() }     // the disconnect may move audio to another connection
        }
        refresh()
    }
    /**
     * Uplink from any client but the current target is dropped.
     */
    override fun onAudio(c: Connection, payload: ByteArray) { if (c === audio.target) audio.onUplink(payload) }
    override fun onMessage(c: Connection, m: Message) {
        // A dry (test) client may only control calls on the test line.
        if (c.transport.dry && m.t in callControls) {
            // True only when there is at least one active call and every active call is on the
            // test line.
            val test = CallRegistry.active().let { calls -> calls.isNotEmpty() && calls.all { call -> CallRegistry.isTestCall(app, CallRegistry.cidOf(call)) } }
            val ok = when (m.t) {
                "call.answer", "call.take", "selftest" -> test &&
                    (m.t != "call.answer" || CallRegistry.isTestCall(app, m.b.optString("cid")))
                else -> CallRegistry.isTestCall(app, m.b.optString("cid"))
            }
            if (!ok) { android.util.Log.w(TAG, "test client: ${m.t} for a call not on the test line ignored"); return }
        }
        // While pending, only what LinkRules allows gets through. The dry check above runs first.
        if (c.pending && !LinkRules.allowedWhilePending(m.t)) {
            android.util.Log.w(TAG, "pending pairing: ${m.t} ignored")
            return
        }
        when (m.t) {
            // call controls; answering or taking a call makes this client the audio owner
            "call.answer", "call.reject", "call.hold", "call.take", "call.end", "call.dtmf", "call.dial", "call.mute" -> {
                // Ownership is claimed before the answer is issued, so the reconcile it queues
                // already sees the new owner.
                if (m.t == "call.answer" || m.t == "call.take") audio.claim(c)
                if (m.t == "call.dial") bg {
                    // a dry client dials without taking the call audio
                    if (!dry(c)) audio.claim(c)
                    val sub = if (m.b.has("sub")) m.b.getInt("sub") else null
                    val err = CallRegistry.dial(app, m.b.optString("num"), sub, dry(c))
                    c.send(Message("call.dialed", JSONObject().put("ok", err == null).apply { if (err != null) put("err", err) }, id = m.id))
                }
                when (m.t) {
                    "call.answer" -> CallRegistry.answer(m.b.optString("cid"))
                    "call.reject" -> CallRegistry.reject(m.b.optString("cid"))
                    "call.hold"   -> CallRegistry.hold(m.b.optString("cid"), m.b.optBoolean("on"))
                    "call.end"    -> CallRegistry.end(m.b.optString("cid"))
                    "call.mute"   -> if (c === audio.target) audio.uplinkMuted = m.b.optBoolean("on")   // mute the client's MIC
                    "call.dtmf"   -> m.b.optString("d").firstOrNull()?.let { CallRegistry.dtmf(m.b.optString("cid"), it) }
                }
            }
            "pair.confirm" -> {
                if (c.pending) {
                    // A missing key returns from onMessage with no reply.
                    val key = c.peerKey ?: return
                    app.keys.addCentral(key, app.keys.central(key)?.name ?: "New device")
                    c.pending = false
                    c.sas = null
                    android.util.Log.i(TAG, "paired with new central (${app.keys.centrals().size} paired)")
                    c.send(Message("pair.confirm", JSONObject().put("ok", true), id = m.id))
                    // run the link-up path again, now as a paired central
                    conns.remove(c)
                    onEstablished(c, true)
                } else c.send(Message("pair.confirm", JSONObject().put("ok", true), id = m.id))
            }
            "ping" -> c.send(Message("pong", JSONObject().put("ts", m.b.optLong("ts")), id = m.id))
            "pong" -> {}
            "sync" -> {
                // the codecs the client can decode, used from the next call on
                m.b.optJSONArray("codecs")?.let { a -> c.codecs = (0 until a.length()).map { a.getString(it) } }
                m.b.optJSONObject("client")?.let { cl ->
                    c.kind = cl.optString("kind", c.kind)
                    // The name is capped at 60 characters before it is stored.
                    c.name = cl.optString("name", c.name).take(60)
                    c.peerKey?.let { k -> app.keys.updateCentral(k, c.name, c.kind) }
                    refresh()
                }
                bg { sync(c, m.b.optLong("sms"), m.b.optLong("calls"), m.b.optString("contacts")) }   // provider reads: off the read thread
            }
            "contact.add" -> bg { addContact(c, m) }   // provider writes: off the read thread
            "contact.update" -> bg { updateContact(c, m) }
            "sms.delete" -> bg { deleteSms(c, m) }
            "calls.delete" -> bg { deleteCalls(c, m) }
            "lists.set" -> bg { setLists(c, m) }
            "push.token" -> {
                // push token for this central; "sandbox" environment or else production
                if (!c.transport.dry) {
                    val tok = m.b.optString("token")
                    val env = if (m.b.optString("environment") == "sandbox") "sandbox" else "production"
                    // An empty token or one over 512 characters is ignored.
                    c.peerKey?.let { if (tok.isNotEmpty() && tok.length <= 512) app.licence.setPushToken(it, tok, env) }
                }
            }
            "contact.star" -> bg {
                // SET, not toggle, so a repeated request cannot flip it back
                val id = m.b.optLong("id", -1); val on = m.b.optBoolean("on")
                // A negative id is answered as a failure without any write.
                val rc = if (id >= 0) app.contacts.setStarred(id, on, dry(c)) else -1
                android.util.Log.i(TAG, "contact.star $id=$on -> $rc")
                c.send(Message("contact.result", JSONObject().put("ok", rc >= 0).put("id", id)
                    .apply { if (rc < 0) put("err", "Android refused the change") }, id = m.id))
            }
            "sms.send" -> bg { sendSms(c, m) }
            "sms.read" -> bg {
                // mark the thread read up to `upTo`, then tell the other clients
                val thread = m.b.optLong("thread", -1); val upTo = m.b.optLong("upTo", -1)
                // Needs a thread id of 0 or more and upTo above 0; otherwise nothing is written or
                // mirrored.
                if (thread >= 0 && upTo > 0) {
                    val before = app.sms.unreadCount(thread, upTo)
                    // With no unread rows, or when dry, the result is 0 and no write or WRITE_SMS
                    // grant is tried.
                    var rc = if (dry(c) || before == 0) 0 else app.sms.markRead(thread, upTo)
                    if (!dry(c) && before > 0 && rc <= 0) {
                        // the write had no effect: grant WRITE_SMS and try once more
                        val g = runCatching { Adb.allowSmsWrite(app) }.getOrNull()
                        android.util.Log.i(TAG, "sms.read: write ignored, granting WRITE_SMS: ${g?.trim()}")
                        rc = app.sms.markRead(thread, upTo)
                    }
                    android.util.Log.i(TAG, "sms.read thread=$thread upTo=$upTo -> $rc row(s)")
                    // Mirrored to the other clients whatever rc came back, dry runs included.
                    targets().filter { it !== c }.forEach {
                        it.send(Message("sms.read", JSONObject().put("thread", thread).put("upTo", upTo)))
                    }
                }
            }
            "unpair" -> if (!c.transport.dry) {
                c.peerKey?.let { app.keys.removeCentral(it) }   // this central only
                c.close("unpaired by ${c.name}")
                refresh()
            }
            "gateway.name" -> if (!c.transport.dry) LinkRules.gatewayName(m.b.optString("name"))?.let {
                app.keys.setGatewayName(it)
                refresh(); LinkService.running?.updateNotification(); bg { pushStatus() }
            }
            "net.get", "net.set" -> slowBg {
                // Network toggles through the helper; only net.set from a non-dry client changes anything.
                val what = if (m.t == "net.set" && !c.transport.dry)
                    // Only net.set from a non-dry client picks a setting, and only from this list.
                    // net.get, a dry client or an unknown name leaves what null.
                    m.b.optString("what").takeIf { it in setOf("data", "hotspot", "bt", "dataSub", "share", "airplane", "rat") } else null
                val on = m.b.optBoolean("on")
                // "share" is handled here in the prefs; the helper is then called with null
                // instead of "share".
                if (what == "share") { app.prefs.edit().putBoolean("share_vpn", on).apply(); share.sharing = on }
                val startError = helper.ensureRunning()
                val sub = if (what == "dataSub") m.b.optInt("sub", -1).takeIf { s -> app.sims.sims().any { it.optInt("sub") == s } } else null
                val toggled = when {
                    // A non-null startError is why the helper did not start; it becomes the reply's "err".
                    startError != null -> null
                    what == "dataSub" && sub == null -> JSONObject().put("err", "unknown SIM")
                    what == "rat" && (m.b.optInt("slot", -1) !in 0..1 || m.b.optString("mode") !in setOf("2G", "3G", "4G", "5G"))
                        -> JSONObject().put("err", "unknown network mode")
                    what == "airplane" -> airplane(on)
                    else -> helper.net(if (what == "share") null else what, on, sub, if (what == "rat")
                        JSONObject().put("slot", m.b.optInt("slot")).put("mode", m.b.optString("mode")) else null)
                }
                // The fail-safe is armed or disarmed from the request alone, whatever airplane()
                // returned.
                if (what == "airplane") airplaneFailSafe(on)
                share.refresh()
                if (what != null) android.util.Log.i(TAG, "net.set $what=$on -> $toggled")
                val state = (toggled ?: JSONObject().put("err", startError ?: "helper did not answer"))
                    .put("share", share.sharing).put("proxy", share.json())
                c.send(Message("net.state", state, id = m.id))
                // share and airplane changes are shown to the other clients too
                if (what == "share" || what == "airplane") targets().filter { it !== c }.forEach { it.send(Message("net.state", state)) }
            }
            "selftest" -> slowBg { c.send(Message("selftest.result", selftest(), id = m.id)) }
            "ussd.run" -> runUssd(c, m)
            else -> android.util.Log.d(TAG, "ignored message ${m.t}")
        }
    }

    /** Run a USSD code and answer exactly once: the carrier's text, an error, or a timeout after 60 s. */
    private fun runUssd(c: Connection, m: Message) {
        val code = m.b.optString("code"); val sub = if (m.b.has("sub")) m.b.optInt("sub") else null
        val answered = java.util.concurrent.atomic.AtomicBoolean(false)
        fun answer(text: String?, err: String?) {
            // Whichever of reply, error or timeout comes first is sent; later ones are dropped.
            if (!answered.compareAndSet(false, true)) return        // the timeout races the reply
            c.send(Message("ussd.result", JSONObject().put("ok", err == null).put("code", code)
                .apply { sub?.let { put("sub", it) }; if (text != null) put("text", text); if (err != null) put("err", err) }, id = m.id))
        }
        if (!Ussd.valid(code)) return answer(null, "invalid")
        if (sub != null && app.sims.sims().none { it.optInt("sub") == sub }) return answer(null, "sim")
        if (dry(c)) return answer(null, "dry")
        // Scheduled before the request, so the timeout also covers a reply that never comes. It
        // still fires after an answer, but finds it already sent.
        work.schedule({ answer(null, "timeout") }, 60, TimeUnit.SECONDS)
        // Only the first three characters of the code are logged.
        LinkLog.add("ussd ${code.take(3)}… on sub ${sub ?: "default"}")
        app.sims.ussd(code, sub) { text, err -> answer(text, err) }
    }

    // Sync a client: new SMS and calls, contacts when their version changed, the complete id
    // sets, the lists and the unread set.
    private fun sync(c: Connection, smsSince: Long, callsSince: Long, contactsVersion: String) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        val sms = app.sms.since(smsSince)
        // smaller pages while call audio shares the link
        val budget = if (audio.running) 1500 else PAGE_WEIGHT
        // A text weighs 3 per body character plus 120, so a 100-character text weighs 420. How
        // many fit on a page depends on the 1500 or 12000 budget.
        val paged = paginate(sms, budget) { it.body.length * 3 + 120 }
        paged.forEachIndexed { i, page ->
            c.send(Message("sms.batch", JSONObject().put("items", JSONArray(page.map { it.json() }))
                .put("more", i < paged.size - 1)))
        }
        val calls = app.callLog.since(callsSince)
        // Every call row weighs 110, however long it is.
        val cpaged = paginate(calls, budget) { 110 }
        cpaged.forEachIndexed { i, page ->
            c.send(Message("calls.batch", JSONObject().put("items", JSONArray(page.map { it.json() }))
                .put("more", i < cpaged.size - 1)))
        }
        val cv = app.contacts.version()
        // Contacts go only when the client's version string differs, and then as the full set with
        // "full" true.
        val contactsSent = cv != contactsVersion
        if (contactsSent) {
            val cpart = paginate(app.contacts.all(), budget) { it.weight() }
            cpart.forEachIndexed { i, page ->
                c.send(Message("contacts.batch", JSONObject().put("items", JSONArray(page.map { it.json() }))
                    .put("more", i < cpart.size - 1).put("version", cv).put("full", true)))
            }
        }
        // The id sets go as ranges, in parts of 1400 entries; every part carries both lists.
        fun part(i: Int, size: Int, a: JSONArray): JSONArray {
            val out = JSONArray()
            // Entries i*size up to (i+1)*size, clipped to the array length. A part past the end of
            // a list comes out empty.
            for (j in i * size until minOf(a.length(), (i + 1) * size)) out.put(a.get(j))
            return out
        }
        val smsRanges = idRanges(app.sms.allIds())
        val callRanges = idRanges(app.callLog.allIds())
        // The number of parts is ceil(longer list / 1400), and never less than 1. With 3000 SMS
        // ranges and 500 call ranges this gives 3 parts, and parts 1 and 2 carry an empty "calls"
        // array. "more" is only present when there is more than one part.
        val idChunks = maxOf(1, (maxOf(smsRanges.length(), callRanges.length()) + 1399) / 1400)
        for (p in 0 until idChunks) {
            c.send(Message("sync.ids", JSONObject().put("sms", part(p, 1400, smsRanges))
                .put("calls", part(p, 1400, callRanges)).apply {
                    if (idChunks > 1) put("more", p < idChunks - 1)
                }))
        }
        c.send(Message("lists", app.lists.json()))
        app.sms.unreadIds()?.let { c.send(unreadMessage(it)) }
        android.util.Log.i(TAG, "sync: ${sms.size} sms, ${calls.size} calls, contacts ${if (contactsSent) "sent" else "unchanged"} in ${android.os.SystemClock.elapsedRealtime() - t0} ms")
    }

    // ---- call log: realtime push by id cursor ----
    private var lastCallId = -1L
    private fun pushRecentCalls() {
        if (targets().isEmpty()) return
        if (lastCallId < 0) lastCallId = app.callLog.since(0, 1).lastOrNull()?.id ?: 0   // baseline = newest, never replay history
        val rows = app.callLog.since(lastCallId, 50)
        if (rows.isEmpty()) return
        // The cursor moves to the highest id pushed. At most 50 rows go per change; the rest wait
        // for the next call-log change.
        lastCallId = rows.maxOf { it.id }
        broadcast(Message("calls.batch", JSONObject().put("items", JSONArray(rows.map { it.json() })).put("more", false)))
    }

    /** Poll for new texts and push the forwardable ones to the clients. */
    fun pollSms() {
        app.sms.poll { sms ->
            app.forward.onSms(sms, !forwardable(sms))
            if (forwardable(sms)) broadcast(Message("sms.new", JSONObject().put("item", sms.json())))
        }
    }

    /** Incoming texts from blocked numbers are not forwarded; everything else is. */
    private fun forwardable(sms: org.ixledor.core.Sms) = sms.box != android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX ||
        !app.lists.isBlocked(sms.addr)

    // SMS send, off the read thread. The outcome arrives later (smsResult) and is matched by a
    // local id, not the client's.
    private fun sendSms(c: Connection, m: Message) {
        val clientId = m.id ?: 0
        // Local id = low 16 bits of nanoTime × 1000 + client id mod 1000. The largest value is
        // 65535 × 1000 + 999 = 65 535 999, which fits in an Int. For example, 4660 and client id
        // 42 give 4 660 042.
        val local = ((System.nanoTime() and 0xFFFF).toInt()) * 1000 + clientId % 1000
        smsRequests[local] = c to clientId
        val sub = if (m.b.has("sub")) m.b.getInt("sub") else null
        val immediateError = app.sms.send(m.b.optString("to"), m.b.optString("body"), sub, local, dry(c))
        // On success the result comes with smsResult; only an immediate failure or a dry run answers here.
        if (immediateError != null || dry(c)) {
            smsRequests.remove(local)
            c.send(Message("sms.result", JSONObject().put("ok", immediateError == null)
                .put("state", if (immediateError == null) "sent" else "failed")
                .apply { immediateError?.let { put("err", it) } }, id = clientId))
        }
    }

    fun smsResult(localId: Int, ok: Boolean, state: String, err: String?) {
        // An unknown or already expired local id is ignored, so a late outcome produces no reply.
        val (c, clientId) = smsRequests[localId] ?: return
        // "sent" may still be followed by another state: keep the entry for 10 minutes
        if (state != "sent") smsRequests.remove(localId)
        else work.schedule({ smsRequests.remove(localId) }, 10, TimeUnit.MINUTES)
        c.send(Message("sms.result", JSONObject().put("ok", ok).put("state", state)
            .apply { if (err != null) put("err", err) }, id = clientId))
        // Polls after an outcome so the client gets the sent text as an sms.new item.
        pollSms()
    }

    @Volatile private var airplaneCheck: ScheduledFuture<*>? = null
    @Volatile private var lastClientSeen = android.os.SystemClock.elapsedRealtime()

    // Airplane mode switched on from a client: arm a fail-safe that switches it off again when
    // no client has been seen for 90 s.
    private fun airplaneFailSafe(on: Boolean) {
        airplaneCheck?.cancel(false)
        app.prefs.edit().putBoolean("airplane_by_tether", on).apply()
        if (!on) return
        LinkLog.add("airplane mode on from a client; fail-safe armed")
        airplaneCheck = work.scheduleWithFixedDelay({
            // Disarming through the pref (airplane switched off elsewhere) also stops this task.
            if (!app.prefs.getBoolean("airplane_by_tether", false)) { airplaneCheck?.cancel(false); return@scheduleWithFixedDelay }
            val gone = targets().isEmpty()
            val silent = android.os.SystemClock.elapsedRealtime() - lastClientSeen
            // Checked every 15 s, so with the last client gone at t = 0 the switch-off happens 90
            // to 105 s later.
            if (gone && silent > 90_000) {
                LinkLog.add("no client for ${silent / 1000} s in airplane mode: switching it off (fail-safe)")
                // airplane(false) goes through the helper, so it is started first.
                helper.ensureRunning()
                airplane(false)
                app.prefs.edit().putBoolean("airplane_by_tether", false).apply()
                airplaneCheck?.cancel(false)
            }
        }, 15, 15, TimeUnit.SECONDS)
    }

    fun setAirplane(on: Boolean): JSONObject? = airplane(on).also { airplaneFailSafe(on) }

    private fun airplane(on: Boolean): JSONObject? {
        if (on) {
            // remember which radios to bring back when airplane mode goes off
            helper.net()?.let { st ->
                app.prefs.edit()
                    .putBoolean("apm_restore_hotspot", st.optBoolean("hotspot"))
                    .putBoolean("apm_restore_bt", st.optBoolean("bt"))
                    .putBoolean("apm_restore_wifi", android.provider.Settings.Global
                        .getInt(app.contentResolver, "wifi_on", 0) != 0)
                    .apply()
            }
            return helper.net("airplane", true)
        }
        var res = helper.net("airplane", false)
        if (app.prefs.getBoolean("apm_restore_wifi", false)) {
            Thread.sleep(1000)
            if (android.provider.Settings.Global.getInt(app.contentResolver, "wifi_on", 0) == 0) {
                runCatching { Adb.get(app).shell("svc wifi enable") }
                LinkLog.add("after airplane mode: Wi-Fi back on")
            }
        }
        val restore = listOf("hotspot" to app.prefs.getBoolean("apm_restore_hotspot", false),
            "bt" to app.prefs.getBoolean("apm_restore_bt", false))
        // The restore flags are cleared before restoring, so a second switch-off restores nothing.
        app.prefs.edit().remove("apm_restore_hotspot").remove("apm_restore_bt")
            .remove("apm_restore_wifi").apply()
        restore.forEach { (what, wanted) ->
            if (wanted) {
                Thread.sleep(1500)            // give the radios time after airplane mode
                // The reply of the last radio restored replaces the airplane reply.
                helper.net(what, true)?.let { res = it }
                LinkLog.add("after airplane mode: $what back on")
            }
        }
        return res
    }

    private fun longs(a: JSONArray?) = a?.let { arr -> (0 until arr.length()).map { arr.getLong(it) } } ?: emptyList()

    private fun deleteSms(c: Connection, m: Message) {
        val out = applySmsDelete(longs(m.b.optJSONArray("ids")),
            if (m.b.has("thread")) m.b.getLong("thread") else null, dry(c))
        c.send(Message("sms.deleted", out, id = m.id))    // reply to the requester (carries corr id)
        if (out.optBoolean("ok")) targets().filter { it !== c }.forEach { it.send(Message("sms.deleted", out)) }   // + mirror to the other clients
    }

    /** Delete texts by id or a whole thread. A dry run only reports the ids it would delete. */
    fun applySmsDelete(ids: List<Long>, thread: Long?, dry: Boolean = dryRun): JSONObject {
        var deleted = if (dry) {
            // A dry run deletes nothing: a thread reports all its ids, otherwise the requested ids
            // are echoed.
            if (thread != null) app.sms.idsIn(thread) else ids
        } else {
            app.sms.delete(ids, thread)
        }
        // Refused: grant WRITE_SMS and try once more.
        if (deleted == null) {
            val g = runCatching { Adb.allowSmsWrite(app) }.getOrNull()
            android.util.Log.i(TAG, "sms.delete refused, granting WRITE_SMS: ${g?.trim()}")
            deleted = app.sms.delete(ids, thread)
        }
        android.util.Log.i(TAG, "sms.delete thread=$thread ids=${ids.size} -> ${deleted?.size ?: "refused"}")
        if (deleted == null) {
            return JSONObject().put("ok", false).put("ids", JSONArray()).put("err", "Android refused the deletion")
        }
        if (thread != null && !dry) app.lists.setMuted(thread, false)   // a deleted conversation loses its mute
        return JSONObject().put("ok", true).put("ids", JSONArray(deleted))
            .apply { if (thread != null) put("thread", thread) }
    }

    private fun deleteCalls(c: Connection, m: Message) {
        val ids = if (m.b.optBoolean("all")) null else longs(m.b.optJSONArray("ids"))
        val out = applyCallsDelete(ids, dry(c))
        c.send(Message("calls.deleted", out, id = m.id))
        if (out.optBoolean("ok")) targets().filter { it !== c }.forEach { it.send(Message("calls.deleted", out)) }   // + mirror to the other clients
    }

    /** Delete call-log rows by id, or all of them when [ids] is null. */
    fun applyCallsDelete(ids: List<Long>?, dry: Boolean = dryRun): JSONObject {
        // A dry run counts the ids, or 0 for "all". A negative count means Android refused.
        val n = if (dry) ids?.size ?: 0 else app.callLog.delete(ids)
        android.util.Log.i(TAG, "calls.delete all=${ids == null} ids=${ids?.size} -> $n")
        return if (n >= 0) JSONObject().put("ok", true).put("all", ids == null).put("ids", JSONArray(ids ?: emptyList<Long>()))
        else JSONObject().put("ok", false).put("ids", JSONArray()).put("err", "Android refused the deletion")
    }

    private fun setLists(c: Connection, m: Message) {
        val out = applyListsSet(m.b, dry(c))
        // reply to the requester (carries corr id) and show the resulting lists to the other clients
        c.send(Message("lists", out, id = m.id))
        targets().filter { it !== c }.forEach { it.send(Message("lists", out)) }
    }

    /** Apply a `lists.set` intent and return the resulting lists payload, with "where" telling
     *  where it was applied: the block result, "tether" for a mute, "dry" for a dry block. */
    fun applyListsSet(b: JSONObject, dry: Boolean = dryRun): JSONObject {
        val on = b.optBoolean("on"); val what = b.optString("what")
        val where = when (what) {
            "block" -> if (dry) "dry"
                else app.lists.setBlocked(b.optString("num"), on)
            "mute" -> { if (!dry) app.lists.setMuted(b.optLong("thread", -1), on); "tether" }
            else -> "error: unknown list"
        }
        android.util.Log.i(TAG, "lists.set $what on=$on -> $where")
        // "err" is added whenever "where" starts with "error", including a block result that does.
        return app.lists.json().put("where", where).apply { if (where.startsWith("error")) put("err", where) }
    }

    // insert a new contact into the phone's address book
    private fun addContact(c: Connection, m: Message) {
        val phones = m.b.optJSONArray("phones")?.let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let { p -> Phone(p.getString("n"), p.optString("type", "mobile")) } } } ?: emptyList()
        val emails = m.b.optJSONArray("emails")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val out = try {
            val id = app.contacts.add(m.b.optString("name"), phones, emails, dry(c))
            JSONObject().put("ok", id != -1L).put("id", id)
        } catch (e: Throwable) { JSONObject().put("ok", false).put("err", e.message ?: e.javaClass.simpleName) }
        c.send(Message("contact.result", out, id = m.id))
    }

    // edit an existing contact's name, numbers and emails, matched by its id
    private fun updateContact(c: Connection, m: Message) {
        val phones = m.b.optJSONArray("phones")?.let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let { p -> Phone(p.getString("n"), p.optString("type", "mobile")) } } } ?: emptyList()
        val emails = m.b.optJSONArray("emails")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val out = try {
            val err = app.contacts.update(m.b.optLong("id", -1), m.b.optString("name"), phones, emails, dry(c))
            JSONObject().put("ok", err == null).put("id", m.b.optLong("id", -1)).apply { if (err != null) put("err", err) }
        } catch (e: Throwable) { JSONObject().put("ok", false).put("err", e.message ?: e.javaClass.simpleName) }
        android.util.Log.i(TAG, "contact.update ${m.b.optLong("id", -1)} -> $out")
        c.send(Message("contact.result", out, id = m.id))
    }

    fun statusJson(): JSONObject = app.sims.status(helper.state())

    /**
     * Called from several threads; serialising keeps lastStatusSent consistent per client.
     */
    @Synchronized
    fun pushStatus() {
        val live = targets(); if (live.isEmpty()) return
        val base = statusJson().toString()
        // Sent per client (its own `self`, who holds the audio); only when it changed for that client.
        for (dst in live) {
            // Parsed again from base for every client, so each gets its own copy with its own
            // "self".
            val st = JSONObject(base).put("clients",
                JSONArray(live.map { o -> JSONObject().put("name", o.name).put("kind", o.kind)
                    .put("self", o === dst).put("audio", o === audio.target) }))
            val s = st.toString()
            // Sent only when the text differs from what that client last got.
            if (lastStatusSent[dst] != s) { lastStatusSent[dst] = s; dst.send(Message("status", st)) }
        }
        // Entries of clients no longer live are dropped.
        lastStatusSent.keys.retainAll(live.toSet())
    }

    private val lastStatusSent = java.util.concurrent.ConcurrentHashMap<Connection, String>()

    // re-arm the LE link every 5 s for the first minute
    private fun pulseBurst() = (5..60 step 5).forEach { w ->
        work.schedule({ runCatching { lePulse() } }, w.toLong(), TimeUnit.SECONDS)
    }

    private fun lePulse() {
        val peripheral = LinkService.running?.peripheral ?: return
        if (!app.keys.isPaired()) { peripheral.dropKeepers(); return }   // unpaired = no keeper to hold
        val addr = app.prefs.getString("central_bt_address", null) ?: return
        // LinkPolicy decides whether to pulse, given whether the central is connected
        if (LinkPolicy.pulseLeLink(true,
                conns.any { it.isUp() && it.transport.address == addr },
                false))
            peripheral.pulseLe(addr)
    }

    // ---- health watchdog ----
    private fun stallCheck() {
        // Any connection stalled mid-record for more than 10 s is closed.
        for (c in conns) if (c.stalledMs() > 10_000L) c.close("stream stalled mid-record")
    }

    private fun watchdog() {
        audioCtl.execute { keepHelperWarm() }
        if (targets().isNotEmpty()) lastClientSeen = android.os.SystemClock.elapsedRealtime()
        conns.forEach { c ->
            // no inbound traffic for 15 minutes: the client is gone
            if (android.os.SystemClock.elapsedRealtime() - c.lastRx > 15 * 60_000L) c.close("no traffic for 15 min")
            else c.send(Message("ping", JSONObject().put("ts", System.currentTimeMillis())))
        }
    }

    /** Kick the helper when it is unreachable or stale, if adb is paired or a call wants audio. */
    private fun keepHelperWarm() {
        // tryConnect is only tried when the helper is not connected.
        val lost = !helper.connected && !helper.tryConnect()
        val wantsHelper = lost || helper.isStale()
        if (wantsHelper) {
            val pairedAdb = app.prefs.getBoolean("adb_paired", false)
            if (pairedAdb || CallRegistry.wantsAudio()) helper.kick()
        }
    }

    // BLE wake write through the peripheral link to this client's address
    fun wake(c: Connection) = LinkService.running?.peripheral?.wake(c.transport.address)

    // ---- calls (sent to every connected central on each change) ----
    fun callJson(info: org.ixledor.core.CallInfo, c: Connection) = info.json().apply {
        // A call whose audio another client owns is marked as elsewhere; ringing and ended calls
        // show the same to everyone.
        val owner = audio.owner
        // Ringing and ended calls are never marked elsewhere, and neither is any call while nobody
        // owns the audio.
        if (owner != null && owner !== c && info.state != "ringing" && info.state != "ended")
            put("elsewhere", true).put("where", owner.name)
    }

    private fun onCall(info: org.ixledor.core.CallInfo) {
        // wait briefly for the audio lock; announce the call either way
        if (!audio.updateOwner(300)) android.util.Log.w(TAG, "call ${info.cid}: audio lock busy, announcing without updating the owner")
        // each call's end is announced once
        if (info.state == "ended" && endedSent.put(info.cid, android.os.SystemClock.elapsedRealtime()) != null) return
        val now = android.os.SystemClock.elapsedRealtime()
        // Entries older than 60 s are dropped, after which the same cid could announce its end
        // again.
        endedSent.entries.removeIf { now - it.value > 60_000L }
        android.util.Log.i(TAG, "call ${info.cid} ${info.state} → ${targets().size} client(s)")
        // An incoming call with no client connected goes out through the licence's ring, except
        // in a dry run, a confined test, or for a test call.
        if (info.state == "ringing" && info.dir == "in" && targets().isEmpty() &&
            !dryRun && onlyKind == null && !CallRegistry.isTestCall(app, info.cid))
            app.licence.ring(info, info.sub)
        targets().forEach { it.sendUrgent(Message("call.state", callJson(info, it))); wake(it) }
        val calls = CallRegistry.active()
        // Tuning turns on for ringing, connecting and dialing, and off only once the last call has
        // ended and no audio target is left.
        if (info.state in setOf("ringing", "connecting", "dialing") ||
            (info.state == "ended" && calls.isEmpty() && audio.target == null))
            targets().forEach { c ->
                if (c.transport.label != "memory")
                    LinkService.running?.peripheral?.tune(c.transport.address, info.state != "ended")
            }
        audioCtl.execute { audio.reconcile() }
        refresh()
    }
    private fun broadcastCalls() = CallRegistry.list().forEach { info -> targets().forEach { it.sendUrgent(Message("call.state", callJson(info, it))) } }

    // ---- the helper's on-device audio self-test ----
    @Volatile var lastSelftest: JSONObject? = null
        private set
    /** Run the helper's audio self-test and report the result to the licence. */
    fun selftest(): JSONObject {
        val startError = helper.ensureRunning()
        val result = if (startError != null) JSONObject().put("methods",
            JSONArray().put(JSONObject().put("name", "helper").put("ok", false)
                .put("note", startError)))
        else if (!CallRegistry.hasActiveCall()) {
            // the self-test needs a live call; without one only report the helper's probe
            val probe = helper.request("probe")
            JSONObject().put("methods", JSONArray().put(JSONObject().put("name", "live-call").put("ok", false)
                .put("note", "needs an active call; probe=${probe?.optBoolean("interceptable")}")))
                .apply { if (probe != null) put("probe", probe) }
        } else {
            // pause the live call audio while the self-test runs
            audio.pause()
            try {
                val r = helper.request("selftest", 40L) ?: JSONObject().put("methods", JSONArray())
                // remember the inject method the self-test chose
                val chosen = r.optString("chosen")
                // The chosen inject method is saved and used by the next start.
                if (chosen.isNotEmpty()) app.prefs.edit().putString("inject", chosen).apply()
                r
            } finally { audio.resume() }
        }
        lastSelftest = result
        app.licence.reportAudio(result, CallRegistry.list().firstOrNull()?.sub)
        refresh()                            // the UI reads lastSelftest on refresh
        return result
    }

    /**
     * call.dial and call.mute are absent, so the test-line check does not apply to them.
     */
    private val callControls = setOf("call.answer", "call.take", "call.reject", "call.end", "call.hold", "call.dtmf", "selftest")

    companion object {
        const val PAGE_WEIGHT = 12000
        const val TAG = "Tether"
        // dry run for the test harness: admitted connections must not change the phone
        @Volatile var dryRun: Boolean = false
    }
}
