package org.ixledor.link

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.ixledor.core.FramingException
import org.ixledor.core.HandshakeException
import org.ixledor.core.Message
import org.ixledor.core.PeripheralHandshake
import org.ixledor.core.Proto
import org.ixledor.core.Record
import org.ixledor.core.RecordReader
import org.ixledor.core.Reject
import org.ixledor.core.Sas
import org.ixledor.core.SecureSession
import org.ixledor.core.SessionException

/**
 * One session to a peer, over any [Transport]. The transport only moves bytes; the handshake,
 * the sealing and opening of records and the send queues all live here.
 *
 * Once the handshake finishes, every outgoing message is sealed by [SecureSession] and every
 * incoming record is opened by it. Framing, handshake and session errors close the link.
 */
class Connection(
    val transport: Transport,
    private val keys: Keys,
    private val listener: ConnectionListener,
) {
    /**
     * HELLO waits for the peer's first record, FINISH for its second, UP carries sealed records,
     * and CLOSED is final.
     */
    private enum class State { HELLO, FINISH, UP, CLOSED }

    private val reader = RecordReader()
    private var handshake: PeripheralHandshake? = null
    @Volatile private var state = State.HELLO
    private var pairing = false
    private var pendingStatic: ByteArray? = null
    @Volatile var peerKey: ByteArray? = null
        private set
    // set when pairing completes and the code still waits to be confirmed
    @Volatile var pending = false
    // what the peer tells us about itself
    @Volatile var name = "iPhone"
    @Volatile var kind = "iphone"
    @Volatile var codecs = listOf("pcmu")
    // short code derived while pairing, for the owner to compare
    @Volatile var sas: String? = null
    // bytes of a record have been buffered for too long without completing: the peer is stuck
    // emitting something we can't parse, and unless it hangs up this direction is poisoned
    @Volatile private var partialSince = 0L
    @Volatile var session: SecureSession? = null
        private set

    // when the link came up, and when anything last arrived
    @Volatile private var upAt = 0L
    /**
     * Starts at construction time, so a link that never receives anything still has a baseline.
     */
    @Volatile var lastRx = SystemClock.elapsedRealtime()
        private set

    @Volatile var lastAction = 0L

    // control and audio are separate so a call isn't held behind a large send, and a single
    // thread drains both
    private val queue = LinkedBlockingDeque<Item>()   // control
    private val prio = LinkedBlockingDeque<Item>()    // audio, key exchange
    private class Item(val channel: Int, val payload: ByteArray, val audio: Boolean,
                       val raw: Record? = null, val at: Long = SystemClock.elapsedRealtime())

    /**
     * The writer thread starts before the transport so that handshake replies queued from onBytes
     * are drained at once.
     */
    fun start() {
        Thread({
            // the writer carries voice frames, so it runs at audio priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            writerLoop()
        }, "link-tx").start()
        transport.start(
            onBytes = { buf, n -> onBytes(buf, n) },
            onClosed = { close("transport closed") },
        )
        // a link that never finishes the handshake would otherwise hold its transport forever
        Thread({
            Thread.sleep(15_000)
            // After 15 s, anything not yet UP is closed, including a refused peer still in FINISH.
            if (state != State.UP && state != State.CLOSED) close("handshake timeout")
        }, "hs-timeout").start()
    }

    fun send(m: Message) {
        if (state != State.UP) return
        // never go to the socket with something the receiver will reject
        val bytes = m.toJson()
        // Oversized messages are refused here, where they can still be logged and skipped, instead
        // of failing at the receiver.
        if (bytes.size > 65_000) {
            Log.e(TAG, "dropped ${m.t}: over the record limit")
            return
        }
        queue.put(Item(Proto.CH_CONTROL, bytes, false))
    }

    /** Like [send], but goes on the priority queue so it doesn't wait behind queued control
     *  traffic. */
    fun sendUrgent(m: Message) {
        if (state != State.UP) return
        val bytes = m.toJson()
        if (bytes.size > 65_000) { Log.e(TAG, "dropped ${m.t}: over the record limit"); return }
        prio.put(Item(Proto.CH_CONTROL, bytes, false))
    }

    fun sendAudio(frame: ByteArray) {
        if (state != State.UP) return
        // when backed up, drop the oldest queued audio frame
        if (prio.size > 25) prio.firstOrNull { it.audio }?.let { prio.remove(it) }
        prio.put(Item(Proto.CH_AUDIO, frame, true))
    }

    /**
     * Handshake records go out as they are, unsealed, because no session exists yet.
     */
    private fun sendRaw(r: Record) { prio.put(Item(0, ByteArray(0), false, r)) }  // handshake

    // only this thread writes, so records and nonces can't interleave and both sides seal identically
    private fun writerLoop() {
        try {
            while (state != State.CLOSED) {
                // Priority items always go first, and control only when priority is empty. The 20
                // ms wait lets the loop notice CLOSED, and a control item queued during that wait
                // can sit for up to 20 ms.
                val item = prio.poll() ?: queue.poll() ?: prio.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (item.raw != null) { transport.write(item.raw.encoded()); continue }
                // stale audio is not worth sending
                if (item.audio && SystemClock.elapsedRealtime() - item.at > 60) continue
                // Sealed items cannot be written before a session exists. They are skipped, never
                // held back.
                val s = session ?: continue
                transport.write(s.seal(item.channel, item.payload).encoded())
            }
        } catch (e: Exception) {
            close("write failed: ${e.message}")
        }
    }

    /**
     * Serialises incoming bytes with close, so a record is never handled on a link that is
     * closing.
     */
    @Synchronized
    private fun onBytes(b: ByteArray, n: Int) {
        if (state == State.CLOSED) return
        lastRx = SystemClock.elapsedRealtime()
        try {
            reader.append(b, 0, n)
            while (true) {
                val r = reader.next() ?: break
                handle(r)
                // A record may close the link; anything after it in the same buffer is discarded.
                if (state == State.CLOSED) return
            }
            // remember since when a partial record has been sitting in the reader
            partialSince = if (reader.pendingBytes == 0) 0L else (partialSince.takeIf { it != 0L } ?: lastRx)
        } catch (e: FramingException) {
            close("framing: ${e.message}")
        } catch (e: HandshakeException) {
            close("handshake: ${e.message}")
        } catch (e: SessionException) {
            close("session: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "link error", e); close("error: $e")
        }
    }

    private fun handle(r: Record) {
        when (state) {
            State.HELLO -> {
                if (r.kind != 1) throw HandshakeException("expected HELLO, got ${r.kind}")
                val hs = PeripheralHandshake(keys.staticPrivate)
                handshake = hs
                // the listener decides whether this peer is allowed in at all; a refused peer
                // gets a reject record without the hello being processed
                val reply = if (listener.admits(this))
                    hs.receiveHello(r, keys::isKnown, keys::tokenFor)
                else Record(3, byteArrayOf(Reject.BUSY.toByte()))
                sendRaw(reply)
                if (reply.kind == 3) {
                    Log.i(TAG, "rejected hello: reason ${reply.body[0]}")
                    // let the record actually leave before we hang up
                    Thread({ Thread.sleep(300); close("rejected") }).start()
                    // With the handshake cleared, any further record in FINISH throws and closes
                    // the link.
                    state = State.FINISH; handshake = null; return
                }
                // The pairing mode pairs; any other mode resumes with a known key.
                pairing = hs.hello!!.mode == Proto.MODE_PAIR
                pendingStatic = hs.hello!!.staticKey
                state = State.FINISH
            }
            State.FINISH -> {
                val hs = handshake ?: throw HandshakeException("rejected peer kept talking")
                val (session, reply) = hs.receiveFinish(r)
                // over the memory transport pairing is closed without a code to confirm
                if (pairing && transport.label == "memory") {
                    keys.closePairing()
                } else if (pairing) {
                    keys.completePairing(pendingStatic!!)
                    pending = true
                    sas = Sas.code(hs.keys!!, pendingStatic!!, keys.staticPublic)
                    Log.i(TAG, "pairing: waiting for the code to be confirmed")
                }
                // The session is set before state becomes UP, so anything that passes send's UP
                // check can be sealed by the writer.
                this.session = session
                peerKey = pendingStatic
                // The finish reply is queued raw, ahead of any sealed traffic from onEstablished.
                sendRaw(reply)
                state = State.UP
                upAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "link up via ${transport.label} (${if (pairing) "pair" else "resume"})")
                listener.onEstablished(this, pairing)
            }
            State.UP -> {
                // a fresh HELLO mid-session means the peer believes the link is dead: over GATT,
                // drop this link and hand the hello on so a new session can start
                if (r.kind == 1 && transport is GattTransport) {
                    close("peer started a new session")
                    transport.peerRestarted(r.encoded())
                    return
                }
                // The session is always set before state becomes UP.
                val (channel, payload) = session!!.open(r)
                when (channel) {
                    Proto.CH_CONTROL -> listener.onMessage(this, Message.parse(payload))
                    Proto.CH_AUDIO -> listener.onAudio(this, payload)
                    else -> Log.w(TAG, "unknown channel $channel")
                }
            }
            State.CLOSED -> return
        }
    }

    fun close(reason: String) {
        val wasUp: Boolean
        // Only the first call gets past here. Later calls, including the transport's own onClosed,
        // return at once.
        synchronized(this) {
            if (state == State.CLOSED) return
            wasUp = state == State.UP
            state = State.CLOSED
            Log.i(TAG, "link closed (${transport.label}): $reason")
            val life = if (upAt > 0) " after ${(SystemClock.elapsedRealtime() - upAt) / 1000} s" else ""
            LinkLog.add("link down (${name}, ${transport.label})$life: $reason")
            // A link that never came up closes without reaching the listener.
            if (!wasUp) { transport.close(); return }
        }
        // unless the transport itself went away, ask the peripheral to wake the peer for a reconnect
        if (reason != "transport closed" && transport.label != "memory")
            LinkService.running?.peripheral?.wake(transport.address)
        // The wake request and the listener callback run outside the lock.
        transport.close()
        listener.onClosed(this)
    }

    /** Milliseconds since a partial record started waiting in the reader, or 0 if none is. */
    fun stalledMs(now: Long = SystemClock.elapsedRealtime()): Long =
        if (partialSince == 0L) 0L else now - partialSince

    fun isUp() = state == State.UP

    companion object { const val TAG = "Tether" }
}
