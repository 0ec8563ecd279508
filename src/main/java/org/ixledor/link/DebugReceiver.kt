package org.ixledor.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.ixledor.TetherApp
import org.ixledor.adb.Adb
import org.ixledor.audio.OpusCodec
import org.ixledor.core.AudioFrame
import org.ixledor.core.CentralHandshake
import org.ixledor.core.Message
import org.ixledor.core.P256
import org.ixledor.core.Phone
import org.ixledor.core.Proto
import org.ixledor.core.Record
import org.ixledor.core.RecordReader
import org.ixledor.core.SecureSession
import org.ixledor.core.Sms
import org.ixledor.telecom.CallRegistry
import org.ixledor.telecom.TestConnectionService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug-only control surface to poke the running service without touching the UI. An ordered
 * broadcast carries a "cmd" string extra (default "state") plus command-specific extras, e.g.
 *
 *   --es cmd state
 *   --es cmd sms_read [--es thread N] [--es upTo ID]
 *   --es cmd test_sms --es num +1000000000X --es body "..."
 *   --es cmd fake_incoming [--es num N]
 *   --es cmd fake_end
 *   --es cmd drop     # close the live connections
 *
 * The result comes back as the broadcast's result data and is logged under the tag Tether.
 * "loopback" drives the hub's full session stack over an in-memory transport.
 */
class DebugReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "Tether"
    }

    /** True for the project's fake numbers, +1000000000x; whitespace is ignored. */
    private fun isTestNumber(n: String): Boolean =
        Regex("\\+?1000000000\\d").matches(n.filter { !it.isWhitespace() })

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as TetherApp
        val cmd = intent.getStringExtra("cmd") ?: "state"
        val pending = goAsync() // everything below runs off the receiver's main thread
        Thread {
            try {
                val out = run(app, cmd, intent)
                // Flatten multi-line results so `am broadcast` output stays greppable.
                val flat = out.trim().replace("\n", " | ")
                // pair_code and helper_cmd carry secrets: log their length only.
                val secret = cmd in setOf("pair_code", "helper_cmd")
                Log.i(TAG, "debug $cmd: ${if (secret) "(${flat.length} chars, not logged)" else flat}")
                pending.setResultData(flat)
            } catch (t: Throwable) {
                Log.e(TAG, "debug $cmd failed", t)
                pending.setResultData("error: $t")
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun run(app: TetherApp, cmd: String, intent: Intent): String = when (cmd) {
        "pair_code" -> app.keys.openPairing().encode()
        "test_sms_delete" -> {
            // Deletion is at least as destructive as injection: restrict it to rows whose number
            // is on the project's own fake block, same guard as test_sms.
            val what = intent.getStringExtra("what") ?: ""
            val thread = what.removePrefix("thread:").toLongOrNull()?.takeIf { what.startsWith("thread:") }
            val ids = if (thread != null) app.sms.idsIn(thread) else listOfNotNull(what.toLongOrNull())
            val rows = ArrayList<Sms>()
            ids.chunked(200).forEach { chunk ->
                rows.addAll(app.sms.query("_id IN (${chunk.joinToString(",")})", null, "_id ASC", 1000))
            }
            if (rows.isEmpty() || !rows.all { isTestNumber(it.addr) }) "refused: not only test rows (${rows.size} rows)"
            else {
                // Tell the connected clients about the removal.
                val out = app.hub.applySmsDelete(if (thread != null) emptyList() else ids, thread)
                app.hub.broadcast(Message("sms.deleted", out))
                out.toString()
            }
        }
        "test_call" -> {
            val num = intent.getStringExtra("num")
            if (num != null && isTestNumber(num)) "id=${app.callLog.insertTest(num)}" else "refused: test numbers only"
        }
        "test_call_delete" -> {
            val id = intent.getStringExtra("what")?.toLongOrNull() ?: -1L
            val entry = app.callLog.since(id - 1L, 1).firstOrNull { it.id == id }
            if (entry != null && isTestNumber(entry.num)) {
                val out = app.hub.applyCallsDelete(listOf(id))
                app.hub.broadcast(Message("calls.deleted", out))
                out.toString()
            } else "refused: not a test row"
        }

        "adb_pair" -> app.adbPairAndBootstrap(
            intent.getStringExtra("code") ?: error("--es code required"),
        )
        "adb_shell" -> app.adbShell(intent.getStringExtra("sh") ?: "id")
        "helper_quit" -> if (app.hub.helper.quit()) "quit sent" else "helper not connected"
        "helper_cmd" -> app.hub.helper.launchCommand() // FOR TESTING
        "forget_kind" -> {
            // Revoke by class without naming keys: remove every stored client of KIND and
            // drop any live session of that kind.
            val kind = intent.getStringExtra("kind") ?: ""
            val gone = app.keys.centrals().filter { it.kind == kind }
            gone.forEach { app.keys.removeCentral(it.key) }
            app.hub.conns.filter { it.kind == kind }.forEach {
                it.close("unpaired (client removed)")
            }
            app.hub.refresh()
            "removed ${gone.size} $kind client(s); left: ${app.keys.centrals().map { it.kind }}"
        }
        "net" -> {
            // Drive a network toggle through the helper, like a paired client would.
            val starting = app.hub.helper.ensureRunning()
            if (starting != null) "helper: $starting" else
                app.hub.helper.net(intent.getStringExtra("what"), intent.getStringExtra("on") == "on").toString()
        } // FOR TESTING
        "net_datasub" -> {
            // Switch the data subscription (optional sub=N) through the helper.
            val starting = app.hub.helper.ensureRunning()
            if (starting != null) "helper: $starting" else
                app.hub.helper.net("dataSub", true, intent.getStringExtra("sub")?.toIntOrNull()).toString()
        } // FOR TESTING
        "airplane" -> { // FOR TESTING
            // Flip airplane mode through the hub, with the helper running.
            val starting = app.hub.helper.ensureRunning()
            if (starting != null) "helper: $starting" else
                app.hub.setAirplane(intent.getStringExtra("on") == "on").toString()
        }
        "probe" -> { // FOR TESTING
            // The helper's own probe report.
            val starting = app.hub.helper.ensureRunning()
            if (starting != null) "helper: $starting" else app.hub.helper.request("probe").toString()
        }
        "drop" -> { val up = app.hub.conns.filter { it.isUp() }; up.forEach { it.close("dropped by test") }; "dropped ${up.size}" }
        "only" -> {
            val kind = intent.getStringExtra("kind")
            app.hub.onlyKind = if (kind != null && kind != "off") kind else null
            "only=${app.hub.onlyKind}"
        }
        "state" -> {
            val st = LinkService.running?.debugState() ?: JSONObject().put("service", false)
            val hubState = app.hub.statusJson()
            // Phone numbers are device identity, not state worth putting in logs.
            hubState.optJSONArray("sims")?.let { sims ->
                for (i in 0 until sims.length()) sims.optJSONObject(i)?.remove("number")
            }
            st.put("status", hubState).put("calls", CallRegistry.list().size).toString()
        }

        "sms_read" -> {
            val thread = intent.getStringExtra("thread")?.toLongOrNull() ?: -1L
            val upTo = intent.getStringExtra("upTo")?.toLongOrNull() ?: -1L
            val before = app.sms.unreadCount(thread, upTo)
            var updated = if (before == 0) 0 else app.sms.markRead(thread, upTo)
            // Nothing marked although rows are unread: grant SMS write access and retry once.
            var granted = ""
            if (before > 0 && updated <= 0) {
                granted = " granted=" + Adb.allowSmsWrite(app).trim()
                updated = app.sms.markRead(thread, upTo)
            }
            "pending=$before marked=$updated$granted left=${app.sms.unreadCount(thread, upTo)}"
        }

        "test_sms" -> {
            val addr = intent.getStringExtra("num") ?: ""
            if (!isTestNumber(addr)) "refused: test numbers only (+1000000000x)" else {
                val id = app.sms.insertTest(addr, intent.getStringExtra("body") ?: "Tether test",
                    if (intent.getStringExtra("out") == "1") 2 else 1)
                val thread = app.sms.query("_id = ?", arrayOf(id.toString()), "_id ASC", 1).firstOrNull()?.thread
                // Report whether the row would be forwarded: it exists and the number is not blocked.
                val blocked = app.lists.isBlocked(addr); val forwarded = thread != null && !blocked
                "id=$id thread=$thread blocked=$blocked forwarded=$forwarded"
            }
        }
        "test_contact" -> {
            val num = intent.getStringExtra("num")
            if (num != null && isTestNumber(num)) app.contacts.add(
                "Tether Test",
                listOf(Phone(num, "mobile")),
                emptyList(),
            ).let { "id=$it" } else "refused: test numbers only"
        }
        "test_contact_delete" -> app.contacts.deleteTestContact(intent.getStringExtra("id")?.toLongOrNull() ?: -1L)
        "star" -> { // FOR TESTING
            // Star or unstar a test contact (it must have numbers, all of them test numbers),
            // then read the flag back.
            val id = intent.getStringExtra("id")?.toLongOrNull() ?: -1L
            val c = app.contacts.all(false).firstOrNull { it.id == id }
            if (c == null || c.phones.isEmpty() || !c.phones.all { isTestNumber(it.n) }) "refused: test contacts only"
            else {
                val changed = app.contacts.setStarred(id, intent.getStringExtra("on") != "off")
                "changed=$changed starred=${app.contacts.isStarred(id)}"
            }
        }
        "lists" -> app.lists.json().let { j ->
            // Counts + the system sub-object only — numbers aren't logcat material.
            JSONObject().put("blockedCount", j.getJSONArray("blocked").length())
                .put("muted", j.get("muted")).put("system", j.get("system")).toString()
        }
        "block" -> {
            // Test numbers only. Goes through the hub's applyListsSet, then reports the stored
            // list, the app's isBlocked() and the system's own view.
            val num = intent.getStringExtra("num") ?: ""
            if (!isTestNumber(num)) "refused: test numbers only" else {
                val out = app.hub.applyListsSet(JSONObject().put("what", "block").put("num", num)
                    .put("on", intent.getStringExtra("on") != "off"))
                app.hub.broadcast(Message("lists", out))
                val where = out.optString("where"); val count = out.getJSONArray("blocked").length()
                val onList = (0 until out.getJSONArray("blocked").length())
                    .any { out.getJSONArray("blocked").getString(it) == num }
                "where=$where count=$count listed=$onList isBlocked=${app.lists.isBlocked(num)}" +
                    " system=${runCatching { BlockedNumberContract.isBlocked(app, num) }.let { it.exceptionOrNull()?.let { e -> "err ${e.message}" } ?: it.getOrNull() }}"
            }
        }

        "mute" -> app.hub.applyListsSet(JSONObject().put("what", "mute").put("thread",
            intent.getStringExtra("thread")?.toLongOrNull() ?: -1L)
            .put("on", intent.getStringExtra("on") != "off"))
            .also { out -> app.hub.broadcast(Message("lists", out)) }
            .let { "muted=${it.get("muted")}" } // FOR TESTING
        "fake_incoming" -> { // it WILL RING, on purpose
            // Refuse to ring while an iPhone-kind client is a target, unless --es allow iphone is given.
            val iphoneTargeted = app.hub.targets().any { it.kind == "iphone" }
            if (iphoneTargeted && intent.getStringExtra("allow") != "iphone") {
                "refused: an iPhone would ring; add --es allow iphone to ring it on purpose, " +
                    "or use loopback_call"
            } else {
                TestConnectionService.ringIn(app, intent.getStringExtra("num") ?: "5550100")
                "ringing"
            }
        }
        "fake_outgoing" -> { // dials the test line; refused if an iPhone would show it dialing
            val iphoneTargeted = app.hub.targets().any { it.kind == "iphone" }
            if (iphoneTargeted && intent.getStringExtra("allow") != "iphone") "refused: an iPhone would show it; add --es allow iphone"
            else { TestConnectionService.dialOut(app, "+10000000009"); "dialing on the test line" }
        }
        "fake_end" -> { TestConnectionService.endCurrent(); "ended" }

        "loopback" -> loopback(app)
        "loopback_handover" -> loopbackHandover(app)
        "loopback_call" -> loopbackCall(app,
            ringDuringSync = intent.getStringExtra("sync") == "full",
            mode = intent.getStringExtra("mode") ?: "answer")
        "contact_test" -> {
            // Full write cycle: insert, edit, read back, delete.
            val c = app.contacts
            val id = c.add("Tether Test", listOf(
                Phone("+10000000006", "mobile"),
                Phone("+10000000007", "home"),
            ), emptyList())
            val updated = c.update(id, "Tether Test Edited", listOf(
                Phone("+10000000006", "work"),
                Phone("+10000000008", "home"),
            ), listOf("test@example.com"))
            val read = c.all(false).firstOrNull { it.id == id }
            val cleaned = app.contentResolver.delete(
                ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build(),
                ContactsContract.RawContacts.CONTACT_ID + " = ?",
                arrayOf(id.toString()),
            )
            "id=$id update=${updated ?: "ok"} after=${read?.name} " +
                "phones=${read?.phones?.map { "${it.n}/${it.type}" }} " +
                "emails=${read?.emails} deleted=$cleaned"
        }
        "dryrun_on" -> { Hub.dryRun = true; "dry run on" }
        "dryrun_off" -> { Hub.dryRun = false; "dry run off" }
        "audio_reset" -> { app.hub.audio.resetStats(); "reset" }
        "audio_stats" -> {
            val a = app.hub.audio
            val hubPart = "hub: down=${a.downFrames} up=${a.upFrames} " +
                "encode=%.2f ms decode=%.2f ms ".format(
                    a.encodeNanos / maxOf(1L, a.downFrames) / 1e6,
                    a.decodeNanos / maxOf(1L, a.upFrames) / 1e6)
            // Echo round trip, concealed uplink frames, and the helper's last reports.
            val h = app.hub.helper
            val helperPart = "echo=%.1f ms over %d; concealed=%d; ".format(
                a.echoNanos / maxOf(1, a.echoCount) / 1e6, a.echoCount, a.upLost) + "helper=${h.lastInfo} stats=${h.lastStats}"
            hubPart + helperPart
        }
        "helper_start" -> app.hub.helper.ensureRunning() ?: "helper running"
        "share" -> { // FOR TESTING — read the share state, optionally changing it first:
            //   on | off     persistent sharing (saved in prefs)
            //   loopback     force loopback on, for a one-device test
            //   noloopback   back to normal
            when (intent.getStringExtra("on")) {
                "on" -> { app.hub.share.sharing = true
                    app.prefs.edit().putBoolean("share_vpn", true).apply() }
                "off" -> { app.hub.share.sharing = false
                    app.prefs.edit().putBoolean("share_vpn", false).apply() }
                "loopback" -> app.hub.share.loopbackForTests = true
                "noloopback" -> app.hub.share.loopbackForTests = false
            }
            app.hub.share.refresh()
            // Every interface: name, up (+) or down (-), and its IPv4 address count.
            val seen = runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .map { "${it.name}${if (it.isUp()) "+" else "-"}" +
                        Collections.list(it.inetAddresses).count { a -> a is Inet4Address } }
            }.getOrElse { listOf("err " + it.message) }
            "sharing=${app.hub.share.sharing} loopback=${app.hub.share.loopbackForTests}" +
            " tether=${app.hub.share.tetherAddresses().map { it.first }} seen=$seen" +
            " ${app.hub.share.json()}"
        }
        "codec_bench_paced" -> codecBenchPaced()
        "codec_bench" -> codecBench()
        "linklog" -> LinkLog.tail(intent.getStringExtra("n")?.toIntOrNull() ?: 120)
        else -> "unknown command"
    }

    /**
     * Pairs a synthetic central over a [MemoryTransport], runs the handshake, sends a few
     * requests with dry run on, and reports what the hub sent back.
     */
    private fun loopback(app: TetherApp): String {
        val before = app.keys.snapshot()
        val dryRunBefore = Hub.dryRun
        Hub.dryRun = true
        val report = StringBuilder()
        val pipe = MemoryTransport()
        try {
            val c = app.keys.openPairing()
            val keyPair = P256.generate()
            val central = CentralHandshake(keyPair, c.peripheralKey, c.token)
            app.hub.exclusive = pipe
            app.hub.onTransport(pipe)
            pipe.toPeer(central.hello())
            val (session, cFin) = central.receive(pipe.next()!!)
            pipe.toPeer(cFin)
            central.verifyFinish(session, pipe.next()!!)
            report.append("handshake ok; ")

            fun send(m: Message) = pipe.toPeer(session.seal(Proto.CH_CONTROL, m.toJson()))
            send(Message("sync", JSONObject().put("sms", 0).put("calls", 0).put("contacts", "")
                .put("codecs", JSONArray().put("opus").put("pcmu")), 1))
            send(Message("sms.send", JSONObject().put("to", "+15550100").put("body", "dry run"), 2))
            send(Message("call.dial", JSONObject().put("num", "+15550100"), 3))
            send(Message("contact.add", JSONObject().put("name", "Dry Run")
                .put("phones", JSONArray().put(JSONObject().put("n", "+15550100").put("type", "mobile")))
                .put("emails", JSONArray()), 4))
            send(Message("ping", JSONObject().put("ts", 1), 5))

            val gotTypes = hashMapOf<String, Int>()
            val gotItems = hashMapOf<String, Int>() // item count per message type
            val reForIds = hashSetOf<Int>()
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                val rec = pipe.next(timeoutSec = 3) ?: break
                val (channel, plain) = session.open(rec)
                if (channel != Proto.CH_CONTROL) continue // only the control channel carries messages
                val m = Message.parse(plain)
                gotTypes[m.t] = (gotTypes[m.t] ?: 0) + 1
                (m.b.optJSONArray("items"))?.let { gotItems[m.t] = (gotItems[m.t] ?: 0) + it.length() }
                m.re?.let {
                    report.append("${m.t}(re=$it) ${m.b}; ")
                }
                m.re?.let { reForIds.add(it) }
                if (reForIds.containsAll(listOf(2, 3, 4, 5))) break
            }
            report.append("received=$gotTypes items=$gotItems")
        } finally {
            app.hub.exclusive = null
            pipe.close()
            app.keys.restore(before) // don't leave a synthetic central in the user's store
            app.keys.closePairing()
            Hub.dryRun = dryRunBefore
        }
        return report.toString()
    }

    /**
     * In-memory transport: the test plays the peer. Records pushed with [toPeer] reach the hub;
     * the hub's writes queue up and are read back as records with [next].
     */
    private class MemoryTransport : Transport {
        override val label = "memory"
        override val address = "loopback"
        override val dry = true
        private val fromHub = RecordReader()
        private val toHub = LinkedBlockingQueue<ByteArray>()

        @Volatile
        private var closed = false
        override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
            this.onBytes = onBytes
            this.onClosed = onClosed
        }

        private var onBytes: ((ByteArray, Int) -> Unit)? = null
        private var onClosed: (() -> Unit)? = null
        override fun write(bytes: ByteArray) {
            if (closed) throw IOException("closed")
            toHub.put(bytes)
        }

        override fun close() {
            if (!closed) {
                closed = true; onClosed?.invoke()
            }
        }

        fun toPeer(r: Record) {
            val bytes = r.encoded()
            onBytes!!.invoke(bytes, bytes.size)
        }

        fun next(timeoutSec: Long = 5): Record? {
            while (true) {
                fromHub.next()?.let { return it }
                val bytes = toHub.poll(timeoutSec, TimeUnit.SECONDS) ?: return null
                fromHub.append(bytes)
            }
        }
    }

    /**
     * Full call cycle against a memory-transport central: ring a test call in (or dial out on
     * the test line, or decline), answer it, echo the hub's audio frames back, send DTMF 5
     * after 250 frames, end the call, and report states, latencies, audio stats and the
     * helper's last reports.
     */
    private fun loopbackCall(app: TetherApp, ringDuringSync: Boolean = false, mode: String = "answer"): String {
        val before = app.keys.snapshot()
        val report = StringBuilder()
        val pipe = MemoryTransport()
        try {
            val c = app.keys.openPairing()
            val keyPair = P256.generate()
            val central = CentralHandshake(keyPair, c.peripheralKey, c.token)
            app.hub.exclusive = pipe
            app.hub.onTransport(pipe)
            pipe.toPeer(central.hello())
            val (session, cFin) = central.receive(pipe.next()!!)
            pipe.toPeer(cFin)
            central.verifyFinish(session, pipe.next()!!)

            fun send(m: Message) = pipe.toPeer(session.seal(Proto.CH_CONTROL, m.toJson()))

            // ringDuringSync offers an empty history, so the hub sends its whole backlog, and
            // rings the call while that sync is still flowing.
            send(Message("sync", JSONObject()
                .put("sms", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("calls", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("contacts", if (ringDuringSync) "" else app.contacts.version())
                .put("codecs", JSONArray().put("opus").put("pcmu")), 1))
            if (ringDuringSync) Thread.sleep(150) // let the sync land and start flushing

            app.hub.audio.resetStats() // the stats in the summary must cover this call only
            val callStart = System.nanoTime() // start of the ring latency window

            // "outgoing": place a call on the test line instead of ringing one in, and abort before
            // any audio flows if a call sits on a real line or no test call was placed.
            if (mode == "outgoing") {
                TestConnectionService.dialOut(app, "+10000000009")
                Thread.sleep(800) // let the call land
                val onRealLine = CallRegistry.active()
                    .filter { !CallRegistry.isTestCall(app, CallRegistry.cidOf(it)) }
                if (onRealLine.isNotEmpty() || TestConnectionService.current == null) {
                    onRealLine.forEach { it.disconnect() }
                    throw IllegalStateException("outgoing test call did not land on the test line: aborted")
                }
            } else {
                TestConnectionService.ringIn(app, "5550123")
            }

            var cid: String? = null
            var down = 0  // hub->client audio frames received
            var up = 0  // frames echoed back client->hub; also their sequence number
            val states = ArrayList<String>()
            var answered = 0  // 0 waiting, 1 in call, 2 end requested, 3 ended
            var endSentAt = 0L  // when the reject or end went out
            var ringMs = -1.0
            var endMs = -1.0
            var codecSeen = -1
            val deadline = System.currentTimeMillis() + 25_000
            while (System.currentTimeMillis() < deadline) {
                val rec = pipe.next(timeoutSec = 2)
                if (rec != null) {
                    val (channel, plain) = session.open(rec)
                    if (channel == Proto.CH_AUDIO) { // audio from the hub: echo it back
                        down++
                        val f = AudioFrame.parse(plain)!!
                        pipe.toPeer(session.seal(Proto.CH_AUDIO, AudioFrame(f.codec, up and 0xFFFF, f.payload).encoded()))
                        up++
                    }
                    val m = if (channel == Proto.CH_CONTROL) Message.parse(plain) else null
                    when (m?.t) {
                        "call.state" -> {
                            val st = m.b.getString("state")
                            if (st == "ringing" && ringMs < 0.0) ringMs = (System.nanoTime() - callStart) / 1e6
                            if (states.lastOrNull() != st) states.add(st)
                            cid = m.b.getString("cid")
                        }
                        "audio.start" -> { report.append("audio.start ${m.b}; "); codecSeen = if (m.b.getString("codec") == "opus") AudioFrame.OPUS else AudioFrame.PCMU }
                        "audio.stop" -> report.append("audio.stop; ")
                        null -> {}
                    }
                }
                if (answered == 0 && mode == "decline" && states.lastOrNull() == "ringing") {
                    // "decline": reject the call while it rings.
                    endSentAt = System.nanoTime()
                    send(Message("call.reject", JSONObject().put("cid", cid)))
                    answered = 2
                }
                if (answered == 0 && mode == "outgoing" && states.lastOrNull() == "active") {
                    // The placed call is up: go straight to the audio phase.
                    answered = 1
                }
                if (answered == 0 && mode != "decline" && mode != "outgoing" && states.lastOrNull() == "ringing") { send(Message("call.answer", JSONObject().put("cid", cid))); answered = 1 }
                if (answered == 1 && down >= 250) {
                    // After 250 frames: send DTMF 5, then end the call (from the phone side in
                    // mode "remote", from the client otherwise).
                    send(Message("call.dtmf", JSONObject().put("cid", cid).put("d", "5"))); endSentAt = System.nanoTime()
                    if (mode == "remote") TestConnectionService.endCurrent()
                    else send(Message("call.end", JSONObject().put("cid", cid)))
                    answered = 2
                }
                if (answered == 2 && states.lastOrNull() == "ended") {
                    endMs = (System.nanoTime() - endSentAt) / 1e6; Thread.sleep(300)
                    answered = 3
                }
                if (answered == 3 && rec == null) break // ended and nothing left to read
            }
            val a = app.hub.audio
            report.append("mode=$mode states=$states downFrames=$down upFrames=$up codec=$codecSeen ")
            report.append("ring→iPhone=%.1f ms; end→ended=%.1f ms; ".format(ringMs, endMs))
            if (a.downFrames > 0) report.append("encode avg %.2f ms; ".format(a.encodeNanos / a.downFrames / 1e6))
            if (a.upFrames > 0) report.append("decode avg %.2f ms; ".format(a.decodeNanos / a.upFrames / 1e6))
            if (a.echoCount > 0) report.append("Android phone round trip (encode→link→decode→inject queue) avg %.1f ms over %d frames; ".format(a.echoNanos / a.echoCount / 1e6, a.echoCount))
            if (a.upLost > 0) report.append("uplink concealed ${a.upLost} frames; ")
            Thread.sleep(400) // give the helper a moment to report
            val h = app.hub.helper
            report.append("helper=${h.lastInfo} stats=${h.lastStats}")
        } finally {
            TestConnectionService.endCurrent()
            app.hub.exclusive = null
            pipe.close()
            app.keys.restore(before)
            app.keys.closePairing()
        }
        return report.toString()
    }

    /**
     * Handover check with two memory centrals: A answers a ringing call, B takes it over, then
     * B ends it; reports what each central saw after every step.
     */
    private fun loopbackHandover(app: TetherApp): String {
        val before = app.keys.snapshot()
        val report = StringBuilder()
        class Fake(val name: String) {
            val pipe = MemoryTransport()
            lateinit var session: SecureSession
            var cid: String? = null
            val events = ArrayList<String>()
            fun send(m: Message) = pipe.toPeer(session.seal(Proto.CH_CONTROL, m.toJson()))
            fun drain(ms: Long) {
                val end = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < end) {
                    val rec = pipe.next(timeoutSec = 0) ?: run { Thread.sleep(20); continue }
                    val (channel, plain) = session.open(rec)
                    if (channel == Proto.CH_AUDIO) { if (events.lastOrNull() != "audio") events.add("audio"); continue }
                    val m = Message.parse(plain)
                    when (m.t) {
                        "call.state" -> {
                            cid = m.b.optString("cid")
                            events.add("state:${m.b.optString("state")}${if (m.b.optBoolean("elsewhere")) "@${m.b.optString("where")}" else ""}")
                        }
                        "audio.start", "audio.stop" -> events.add(m.t)
                    }
                }
            }
        }
        val a = Fake("Test A")
        val b = Fake("Test B")
        try {
            app.hub.exclusiveSet = setOf(a.pipe, b.pipe)
            for (fake in listOf(a, b)) {
                val c = app.keys.openPairing()
                val keyPair = P256.generate()
                val central = CentralHandshake(keyPair, c.peripheralKey, c.token)
                app.hub.onTransport(fake.pipe)
                fake.pipe.toPeer(central.hello())
                val (session, cFin) = central.receive(fake.pipe.next()!!)
                fake.pipe.toPeer(cFin)
                central.verifyFinish(session, fake.pipe.next()!!)
                fake.session = session
                fake.send(Message("sync", JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
                    .put("contacts", app.contacts.version()).put("codecs", JSONArray().put("opus"))
                    .put("client", JSONObject().put("kind", "test").put("name", fake.name)), 1))
            }
            a.drain(800); b.drain(10); a.events.clear(); b.events.clear()

            TestConnectionService.ringIn(app, "5550199")
            a.drain(1500); b.drain(300)
            a.send(Message("call.answer", JSONObject().put("cid", a.cid)))
            a.drain(2500); b.drain(300)
            report.append("after A answers: A=${a.events} B=${b.events}; ")
            a.events.clear(); b.events.clear()

            b.send(Message("call.take", JSONObject().put("cid", b.cid)))
            b.drain(2500); a.drain(300)
            report.append("after B takes: A=${a.events} B=${b.events}; ")
            a.events.clear(); b.events.clear()

            b.send(Message("call.end", JSONObject().put("cid", b.cid)))
            b.drain(1500); a.drain(300)
            report.append("after B ends: A=${a.events} B=${b.events}")
        } finally {
            TestConnectionService.endCurrent()
            app.hub.exclusiveSet = null
            a.pipe.close(); b.pipe.close()
            app.keys.restore(before)
            app.keys.closePairing()
        }
        return report.toString()
    }

    /** Opus CPU benchmark: encode/decode time and bitrate per complexity. */
    private fun codecBench(): String {
        // A "voice-like" test signal: harmonics of a wandering pitch plus noise, not a pure tone.
        val rng = Random(1L)
        val pcm = ShortArray(96000) { i ->
            val w = i * 2 * Math.PI
            val pitch = 120 + 40 * sin(w / 16000 / 1.3)
            val v = (1..12).sumOf { h -> sin(w * pitch * h / 16000) / h }
            (v * 5000 + rng.nextGaussian() * 300).toInt().coerceIn(-32768, 32767).toShort()
        }
        val out = StringBuilder()
        for (complexity in listOf(10, 8, 5, 3, 1)) {
            val codec = OpusCodec(complexity = complexity)
            var encNanos = 0L; var decNanos = 0L; var frames = 0; var packedBytes = 0
            fun run(warm: Int) {
                for (f in 0 until 300) {
                    val frame = pcm.copyOfRange(f * 320, f * 320 + 320)
                    val t0 = System.nanoTime(); val packets = codec.encode(frame)
                    val t1 = System.nanoTime(); packets.forEach { codec.decode(it) }
                    val t2 = System.nanoTime()
                    if (warm == 1) { encNanos += t1 - t0; decNanos += t2 - t1; frames++; packedBytes += packets.sumOf { it.size } }
                }
            }
            run(0); run(1) // warm-up lap, then measured lap
            out.append("complexity $complexity: encode %.2f ms, decode %.2f ms, %.1f kbps; ".format(
                encNanos / frames / 1e6, decNanos / frames / 1e6, packedBytes * 8.0 / (frames * 0.02) / 1000))
        }
        return out.toString()
    }

    /**
     * Paced benchmark: encode one 20 ms frame every 20 ms on an urgent-audio priority thread
     * and report the average and worst encode time, skipping the first 50 frames.
     */
    private fun codecBenchPaced(): String {
        val out = StringBuilder()
        val worker = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            for (complexity in listOf(5, 3, 1)) {
                val codec = OpusCodec(complexity = complexity)
                var worst = 0L; var sum = 0L; var n = 0
                for (f in 0 until 250) { // 5 s of audio, paced
                    val frame = ShortArray(320) { i ->
                        (6000 * sin(2 * Math.PI * 180 * (f * 320 + i) / 16000)).toInt().toShort()
                    }
                    val t0 = System.nanoTime()
                    codec.encode(frame)
                    val dt = System.nanoTime() - t0
                    if (f >= 50) { sum += dt; n++; worst = maxOf(worst, dt) } // skip warm-up
                    Thread.sleep(20) // real-time pacing
                }
                out.append("complexity $complexity paced: encode avg %.2f ms, worst %.2f ms; ".format(
                    sum / n / 1e6, worst / 1e6))
            }
        }
        worker.start(); worker.join()
        return out.toString()
    }
}
