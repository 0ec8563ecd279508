package org.ixledor.plus

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.ixledor.TetherApp
import org.ixledor.core.ForwardPlan
import org.ixledor.core.Sms
import org.ixledor.licence.Api
import org.ixledor.licence.ApiException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Plus forwarding of incoming texts to a chat: through the shared bot
 * (route "bot", via the account) or the user's own bot token and chat
 * (route "own", straight to the bot API).
 *
 * Every text to forward is held in prefs first and dropped once sent or
 * refused, so what could not be sent while offline survives a restart and
 * goes on the next flush. Plus is asked per text and per flush.
 */
class Forwarder(private val app: TetherApp) {

    private val prefs: SharedPreferences = app.getSharedPreferences("forward", Context.MODE_PRIVATE)
    private val bot = Api(BOT_API, { null })
    /** One worker, so sends go out one at a time and in order. */
    private val work = Executors.newSingleThreadExecutor { Thread(it, "forward") }
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)
    private fun changed() { for (l in listeners) runCatching { l() } }

    var on: Boolean
        get() = prefs.getBoolean(K_ON, false)
        set(v) { prefs.edit().putBoolean(K_ON, v).apply(); changed() }

    /** "all" or "codes". */
    var mode: String
        get() = prefs.getString(K_MODE, ForwardPlan.ALL) ?: ForwardPlan.ALL
        set(v) { prefs.edit().putString(K_MODE, v).apply(); changed() }

    /** "bot" (the shared bot) or "own" (the user's token and chat). */
    var route: String
        get() = prefs.getString(K_ROUTE, "bot") ?: "bot"
        set(v) { prefs.edit().putString(K_ROUTE, v).apply(); changed() }

    /** The last send's error code, or null when it went through. */
    val error: String? get() = prefs.getString(K_ERROR, null)

    val ownToken: String get() = prefs.getString(K_TOKEN, "") ?: ""
    val ownChat: String get() = prefs.getString(K_CHAT, "") ?: ""

    fun setOwn(token: String, chat: String) {
        prefs.edit().putString(K_TOKEN, token.trim()).putString(K_CHAT, chat.trim()).apply()
        changed()
    }

    /** How many texts wait to be sent. */
    val waiting: Int get() = held().length()

    @Synchronized private fun held(): JSONArray =
        runCatching { JSONArray(prefs.getString(K_WAITING, "[]")) }.getOrDefault(JSONArray())

    @Synchronized private fun hold(text: String) {
        prefs.edit().putString(K_WAITING, held().put(text).toString()).apply()
        changed()
    }

    @Synchronized private fun dropFirst() {
        prefs.edit().putString(K_WAITING, held().apply { remove(0) }.toString()).apply()
        changed()
    }

    /** Every text that arrives; [blocked] tells whether its number is blocked. */
    fun onSms(sms: Sms, blocked: Boolean) {
        if (app.licence.plus() && take(sms, blocked)) flush()
    }

    /** Past the Plus gate: hold the text when forwarding is on and the rules want it. */
    internal fun take(sms: Sms, blocked: Boolean): Boolean {
        if (!on || !ForwardPlan.forwards(sms, blocked, mode)) return false
        hold(ForwardPlan.text(sms))
        return true
    }

    /** Send what waits, in the background. */
    fun flush() {
        if (app.licence.plus()) work.execute { drain() }
    }

    /**
     * Sends the held texts oldest first. A sent or refused text is dropped (a refusal stays in
     * [error]); an offline one stays, with the rest behind it, until the next flush.
     */
    internal fun drain() {
        while (true) {
            val text = held().optString(0, null) ?: return
            if (send(text) == ApiException.OFFLINE) return
            dropFirst()
        }
    }

    /** Send [text] now over the chosen route; done gets the error code or null. */
    fun test(text: String, done: (String?) -> Unit) {
        if (!app.licence.plus()) done("forward.plus_required") else work.execute { done(send(text)) }
    }

    /** One send over the current route; the outcome becomes [error]. */
    internal fun send(text: String): String? {
        val err = try {
            if (route == "own") {
                val token = ownToken
                val chat = ownChat
                if (!ForwardPlan.validToken(token) || !ForwardPlan.validChat(chat)) "forward.own_missing"
                else { bot.post("/bot$token/sendMessage", JSONObject().put("chat_id", chat).put("text", text)); null }
            } else {
                app.licence.call("POST", "/forward/bot/send", JSONObject().put("text", text)); null
            }
        } catch (e: ApiException) {
            e.code
        }
        prefs.edit().putString(K_ERROR, err).apply()
        changed()
        return err
    }

    // ── the shared bot, through the account ─────────────────────────────────

    /** The account's bot: {"ready", "linked"}, or null when it can't be asked. */
    fun botStatus(done: (JSONObject?) -> Unit) = work.execute {
        done(runCatching { app.licence.call("GET", "/forward/bot") }.getOrNull())
    }

    /** A link that opens the shared bot to link this account, or null. */
    fun botLink(done: (String?) -> Unit) = work.execute {
        done(runCatching { app.licence.call("POST", "/forward/bot/link").optString("url") }.getOrNull()
            ?.ifEmpty { null })
    }

    fun botUnlink(done: () -> Unit) = work.execute {
        runCatching { app.licence.call("DELETE", "/forward/bot") }
        done()
    }

    companion object {
        /** The bot API the own route talks to. */
        const val BOT_API = "https://api.telegram.org"

        private const val K_ON = "on"
        private const val K_MODE = "mode"
        private const val K_ROUTE = "route"
        private const val K_ERROR = "error"
        private const val K_TOKEN = "own.token"
        private const val K_CHAT = "own.chat"
        private const val K_WAITING = "waiting"
    }
}
