package org.ixledor.telecom

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.ixledor.TetherApp
import org.ixledor.core.CallInfo

/**
 * Process-wide map of live calls, keyed by a short call id.
 */
object CallRegistry {
    const val TAG = "Tether"
    @Volatile var service: TetherInCallService? = null

    private val calls = ConcurrentHashMap<String, Call>()
    private val ids = ConcurrentHashMap<Call, String>()
    private val listeners = CopyOnWriteArrayList<(CallInfo) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    // call ids that have ended: a stale id must NOT bind to a surviving call
    // (wrong-target hazard — a `done` for call A hanging up call B).
    private val endedIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    lateinit var app: TetherApp
    fun addListener(l: (CallInfo) -> Unit) { listeners += l }

    /**
     * The first lookup mints an 8-character id from a random UUID and stores the reverse entry;
     * later lookups return the same id for that call.
     */
    fun cidOf(c: Call) = ids.getOrPut(c) {
        UUID.randomUUID().toString().substring(0, 8).also { calls[it] = c }
    }

    fun list() = calls.values.map { info(it) }
    /** Is call `cid` on the test line? */
    fun isTestCall(ctx: Context, cid: String) =
        calls[cid]?.details?.accountHandle == TestConnectionService.handle(ctx)

    /** Snapshot of the live calls. */
    fun active(): List<Call> = calls.values.toList()

    /**
     * True while any call is ACTIVE — [wantsAudio] also covers held calls and
     * outgoing calls still being set up. Several calls may be ACTIVE at once —
     * `any`, not `single`.
     */
    fun hasActiveCall(): Boolean =
        calls.values.any { it.details.state == Call.STATE_ACTIVE }

    /**
     * Should audio flow right now? True for active or held calls, and for
     * outgoing calls that are still dialing/connecting. A ringing call does not count.
     */
    fun wantsAudio(): Boolean = calls.values.any {
        when (it.details.state) {
            // Only outgoing calls in these states count. An incoming call in the same state does
            // not request audio.
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL ->
                it.details.callDirection == Call.Details.DIRECTION_OUTGOING
            Call.STATE_ACTIVE, Call.STATE_HOLDING -> true
            else -> false
        }
    }

    internal fun added(c: Call) {
        cidOf(c); c.registerCallback(callback); publish(c)
    }

    internal fun removed(c: Call) {
        c.unregisterCallback(callback)
        // Only the first removal publishes "ended". A repeat removal finds no id and does nothing.
        ids.remove(c)?.let { cid ->
            calls.remove(cid)
            // This is recorded before listeners run, so a stale id already resolves to null if a
            // listener acts on it.
            endedIds += cid
            // The cid is passed in explicitly. The default cidOf(c) would mint a new id and put
            // the removed call back into both maps.
            listeners.forEach { it(info(c, cid).copy(state = "ended")) }
        }
    }

    private val callback = object : Call.Callback() {
        override fun onStateChanged(c: Call, s: Int) = publish(c)
        override fun onDetailsChanged(c: Call, d: Call.Details) = publish(c)
    }

    private fun publish(c: Call) {
        val info = info(c)
        listeners.forEach { it(info) }
    }

    fun stateName(s: Int) = when (s) {
        Call.STATE_DIALING, Call.STATE_PULLING_CALL -> "dialing"
        Call.STATE_RINGING -> "ringing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        // A call that is still disconnecting is already reported as "ended".
        Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> "ended"
        else -> "connecting"
    }

    /**
     * The default argument registers a call not seen before as a side effect.
     */
    fun info(c: Call, cid: String = cidOf(c)): CallInfo {
        val d = c.details
        return CallInfo(
            cid,
            d.handle?.schemeSpecificPart ?: "",
            d.contactDisplayName?.ifBlank { null } ?: d.callerDisplayName?.ifBlank { null },
            stateName(d.state),
            if (d.callDirection == Call.Details.DIRECTION_OUTGOING) "out" else "in",
            app.sims.subFor(d.accountHandle),
            d.connectTimeMillis.takeIf { it > 0 },
            d.disconnectCause?.reason?.takeIf { it.isNotBlank() },
            d.can(Call.Details.CAPABILITY_HOLD))
    }

    fun answer(cid: String): Boolean =
        calls[cid]?.also { it.answer(VideoProfile.STATE_AUDIO_ONLY) } != null

    /** The call `cid` names — `cid` only when still live, else the ONLY live
     *  call. An ended id is rejected, never reinterpreted. */
    private fun callFor(cid: String): Call? {
        // A live id gives its call. An unknown, never-ended id with exactly one live call gives
        // that call. Zero or several live calls give null.
        val target = chooseCall(cid, calls, endedIds) ?: return null
        // This only logs when the fallback was taken.
        if (calls[cid] == null) {
            Log.w(TAG, "call $cid unknown, using the only call")
        }
        return target
    }

    fun reject(cid: String): Boolean = callFor(cid)?.let {
        if (it.details.state == Call.STATE_RINGING) it.reject(false, null)
        else it.disconnect()                      // active call → hang up
        true
    } ?: false

    /** Hang up `cid`'s call — post-answer via disconnect, pre-answer via reject. */
    fun end(cid: String): Boolean = callFor(cid)?.let {
        if (it.details.state == Call.STATE_RINGING) it.reject(false, null)
        else it.disconnect()
        // reports the request, not its completion
        Log.i(TAG, "end requested for $cid (${stateName(it.details.state)})")
        true
    } ?: false

    /**
     * Play one DTMF tone on `cid`'s call (or else the active call), held
     * for 180 ms before it is stopped.
     */
    fun dtmf(cid: String, digit: Char): Boolean {
        // An unknown cid falls back to the first ACTIVE call in map iteration order.
        val c = calls[cid] ?: calls.values.firstOrNull { it.details.state == Call.STATE_ACTIVE } ?: return false
        if (digit !in "0123456789*#") return false
        c.playDtmfTone(digit)
        // The stop is bound to this call object, so it is still sent 180 ms later even if the call
        // is removed meanwhile.
        main.postDelayed({ c.stopDtmfTone() }, 180)
        return true
    }

    fun hold(cid: String, on: Boolean): Boolean {
        val c = calls[cid] ?: return false
        if (on) c.hold() else c.unhold()
        return true
    }

    /**
     * setMuted returns Unit, so false is returned only when no service is bound.
     */
    fun mute(on: Boolean): Boolean { service?.setMuted(on) ?: return false; return true }
    fun isMuted() = service?.callAudioState?.isMuted == true
    fun speaker(on: Boolean): Boolean {
        // As with mute, false means only that no service is bound.
        service?.setAudioRoute(
            if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
            ?: return false; return true
    }

    /** Place a call; returns null on success or an error message.
     *  `dryRun` validates only. */
    fun dial(ctx: Context, number: String, sub: Int?, dryRun: Boolean = false): String? {
        // This keeps digits and + * # , only; for example "(555) 010-0123" becomes "5550100123".
        val n = number.filter { it.isDigit() || it in "+*#," }
        if (n.isEmpty()) return "empty number"
        val extras = Bundle()
        app.sims.accountFor(sub)?.let {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
        }
        // A dry run stops after filtering and account lookup, before anything is placed.
        if (dryRun) return null
        return try {
            ctx.getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", n, null), extras)
            null
        } catch (t: Throwable) { t.message ?: t.javaClass.simpleName }
    }
}
