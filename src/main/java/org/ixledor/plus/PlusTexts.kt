package org.ixledor.plus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.CallLog
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.ixledor.TetherApp
import org.ixledor.core.ScheduledText
import org.ixledor.core.TextPlan
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Plus sms features: send-at-time scheduling and an automatic reply
 * to missed calls.
 *
 * Scheduling survives a restart: entries live in prefs, one alarm is
 * armed for the earliest pending send, and whatever TextPlan finds
 * overdue when it fires goes to 'missed' rather than being sent late.
 * An sms the platform accepted is 'sent'; delivery reports leave the
 * state as it is.
 */
class PlusTexts(private val app: TetherApp) {

    private val prefs: SharedPreferences = app.getSharedPreferences("plus", Context.MODE_PRIVATE)
    /**
     * A single worker runs runDue and callLogChanged one at a time, so their read-modify-write on
     * prefs can't interleave between passes.
     */
    private val work = Executors.newSingleThreadExecutor { Thread(it, "plus-texts") }
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)
    /**
     * A throwing listener neither stops the others nor reaches the caller.
     */
    private fun changed() { for (l in listeners) runCatching { l() } }

    /** The stored schedule; empty when it can't be read. */
    @Synchronized fun items(): List<ScheduledText> = runCatching {
        val a = JSONArray(prefs.getString(K_ITEMS, "[]"))
        (0 until a.length()).map { ScheduledText.from(a.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    @Synchronized private fun save(items: List<ScheduledText>) {
        // Keep pending forever; trim finished history so prefs can't grow
        // without bound.
        val pending = items.filter { it.state == "pending" || it.state == "sending" }
        val done = items.filter { it.state != "pending" && it.state != "sending" }
            .sortedByDescending { it.at }.take(HISTORY)
        prefs.edit().putString(K_ITEMS, JSONArray((pending + done).map { it.json() }).toString()).apply()
    }

    @Synchronized private fun update(id: Int, state: String) =
        save(items().map { if (it.id == id) it.copy(state = state) else it })

    /** Schedule a send. Returns an error key the UI shows inline, or null
        on success: "plus" without licence, otherwise TextPlan's refusal. */
    @Synchronized fun add(to: String, body: String, at: Long, sub: Int? = null,
                          now: Long = System.currentTimeMillis()): String? {
        if (!app.licence.plus()) return "plus"
        val items = items()
        TextPlan.refusal(to, body, at, now, items.count { it.state == "pending" })
            ?.let { return it }
        val id = prefs.getInt(K_NEXT, 1).also {
            // Ids wrap from ID_MAX back to 1, which keeps REQ_BASE + id below REQ_AUTO. After
            // 100_000 the next id is 1.
            prefs.edit().putInt(K_NEXT, if (it >= ID_MAX) 1 else it + 1).apply()
        }
        save(items + ScheduledText(id, TextPlan.number(to)!!, body.trim(), at, sub))
        arm()
        changed()
        return null
    }

    /** Drop a scheduled send. */
    @Synchronized fun remove(id: Int) {
        save(items().filterNot { it.id == id })
        arm()
        changed()
    }

    /** Arm the one alarm for the earliest pending send (or cancel it).
        Exact when the grant is held, an approximate one otherwise. */
    fun arm() {
        val am = app.getSystemService(AlarmManager::class.java)
        // The same request code and intent every time, so each arm replaces the one alarm and
        // cancel finds it.
        val pi = PendingIntent.getBroadcast(
            app, 1,
            Intent(app, PlusAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val next = TextPlan.next(items())
        if (next == null) {
            am.cancel(pi)
            return
        }
        try {
            if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        } catch (e: SecurityException) { // grant revoked between check and set
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        }
    }

    /** Alarm fired: send what's due, mark what's overdue missed, re-arm.
        Runs on the worker. The licence is rechecked at fire time, not just
        at scheduling. */
    fun runDue(now: Long = System.currentTimeMillis()) {
        work.execute {
            runCatching {
                val (send, missed) = TextPlan.due(items(), now)
                for (m in missed) update(m.id, "missed")
                for (s in send) {
                    // The licence takes seconds, e.g. now 1_700_000_000_000 ms becomes
                    // 1_700_000_000.
                    if (!app.licence.plus(now / 1000)) {
                        // Lapsed capability: abort rather than silently drop.
                        update(s.id, "failed")
                        continue
                    }
                    // "sending" counts as pending in save, so the entry is never trimmed while its
                    // result is outstanding.
                    update(s.id, "sending")
                    val err = app.sms.send(s.to, s.body, s.sub, REQ_BASE + s.id)
                    if (err != null) {
                        Log.w(TAG, "scheduled text ${s.id}: $err")
                        update(s.id, "failed")
                    }
                }
                if (send.isNotEmpty() || missed.isNotEmpty()) changed()
                arm()
            }.onFailure { Log.w(TAG, "scheduled texts", it) }
        }
    }

    /** The sms manager reporting what became of a send. */
    fun result(req: Int, ok: Boolean, state: String) {
        val id = req - REQ_BASE
        // Scheduled sends use codes REQ_BASE+1 up to REQ_BASE+ID_MAX (1_000_001..1_100_000).
        // Automatic replies start at 1_100_001, so their id comes out at 100_001 or more and they
        // are ignored here.
        if (id !in 1..ID_MAX) return
        when (state) {
            "delivered" -> Unit // delivery reports leave the state as it is
            else -> { update(id, if (ok) "sent" else "failed"); changed() }
        }
    }

    // Automatic missed-call reply. skip-old on arming so toggling on with
    // an old call present does not text it.

    var autoOn: Boolean
        get() = prefs.getBoolean(K_AUTO_ON, false)
        set(v) {
            prefs.edit().putBoolean(K_AUTO_ON, v).apply()
            if (v) skipOldCalls()
            changed()
        }

    var autoText: String
        get() = prefs.getString(K_AUTO_TEXT, "") ?: ""
        set(v) {
            // The text is stored trimmed and capped at 1000 characters.
            prefs.edit().putString(K_AUTO_TEXT, v.trim().take(1000)).apply()
            changed()
        }

    private fun skipOldCalls() {
        work.execute {
            runCatching {
                val top = app.callLog.since(0, 1).lastOrNull()?.id ?: 0L
                prefs.edit().putLong(K_AUTO_LAST, top).apply()
            }
        }
    }

    /** The call log might have changed: reply to any new missed call
        (missed type only, at most 50 calls per pass). */
    fun callLogChanged(now: Long = System.currentTimeMillis()) {
        work.execute {
            runCatching {
                val last = prefs.getLong(K_AUTO_LAST, -1)
                // -1 means the marker was never set. This pass only records the newest call and
                // replies to nothing.
                if (last < 0) { skipOldCalls(); return@execute }
                val calls = app.callLog.since(last, 50)
                if (calls.isEmpty()) return@execute
                // The marker advances before the on/text/licence checks, so calls that arrive
                // while replies are off are never answered once they are turned on.
                prefs.edit().putLong(K_AUTO_LAST, calls.maxOf { it.id }).apply()
                val text = autoText
                if (!autoOn || text.isBlank() || !app.licence.plus(now / 1000)) return@execute
                val replied = JSONObject(prefs.getString(K_AUTO_REPLIED, "{}") ?: "{}")
                for (c in calls.filter { it.type == CallLog.Calls.MISSED_TYPE }) {
                    val t = TextPlan.number(c.num) ?: continue
                    // The cooldown is keyed on the last 10 digits, so one number written with and
                    // without a prefix shares one entry.
                    val tail = t.takeLast(10)
                    val lastReply = if (replied.has(tail)) replied.getLong(tail) else null
                    if (!TextPlan.replies(c.num, c.date, now, lastReply)) continue
                    // The cooldown is recorded before sending, so a failed send still blocks
                    // another reply until it expires.
                    replied.put(tail, now)
                    // The modulo keeps the code within REQ_AUTO..REQ_AUTO+9999, clear of the
                    // scheduled block. Two calls whose ids differ by 10000 share a code.
                    val err = app.sms.send(c.num, text, c.sub, REQ_AUTO + (c.id % 10000).toInt())
                    if (err != null) Log.w(TAG, "automatic reply: $err")
                }
                // Forget cooldowns older than 12 hours so the map can't grow.
                val fresh = JSONObject()
                val keys = replied.keys()
                while (keys.hasNext()) { val k = keys.next(); if (now - replied.getLong(k) < TextPlan.REPLY_GAP_MS) fresh.put(k, replied.getLong(k)) }
                prefs.edit().putString(K_AUTO_REPLIED, fresh.toString()).apply()
            }.onFailure { Log.w(TAG, "automatic reply", it) }
        }
    }

    companion object {
        const val TAG = "Ixledor"
        const val HISTORY = 20
        const val ID_MAX = 100_000
        /** Request codes: scheduled sends use REQ_BASE + id (ids up to
            ID_MAX), the automatic reply a distinct block from REQ_AUTO. */
        const val REQ_BASE = 1_000_000
        const val REQ_AUTO = 1_100_001

        private const val K_ITEMS = "scheduled"
        private const val K_NEXT = "next"
        private const val K_AUTO_ON = "auto.on"
        private const val K_AUTO_TEXT = "auto.text"
        private const val K_AUTO_LAST = "auto.last"
        private const val K_AUTO_REPLIED = "auto.replied"
    }
}
