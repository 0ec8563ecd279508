package org.ixledor.core

// Everything about forwarding that is a fact rather than Android: what passes
// as the user's own bot token and chat, which texts go, and how each reads.
object ForwardPlan {
    const val ALL = "all"; const val CODES = "codes"

    // A bot token: the bot's numeric id, a colon, then its secret.
    private val TOKEN = Regex("\\d+:[\\w-]{30,}")
    // A chat id: an integer, negative for groups and channels.
    private val CHAT = Regex("-?\\d{1,20}")
    // A one-time code: 4 to 8 digits standing alone.
    private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    fun validToken(t: String) = TOKEN.matches(t.trim())
    fun validChat(c: String) = CHAT.matches(c.trim())

    /**
     * Persian and Arabic digits count as digits, so "کد ۴۸۲۱۳" carries a code; a phone number's
     * run of 11 digits does not.
     */
    fun hasCode(body: String): Boolean =
        CODE.containsMatchIn(body.map { c -> Character.digit(c, 10).takeIf { it >= 0 }?.let { '0' + it } ?: c }
            .joinToString(""))

    // Incoming texts (box 1) only, never a blocked number's, and in codes mode only those with a code.
    fun forwards(sms: Sms, blocked: Boolean, mode: String): Boolean =
        sms.box == 1 && !blocked && (mode != CODES || hasCode(sms.body))

    // What the chat receives: the sender on the first line, then the text.
    fun text(sms: Sms): String = "${sms.addr}\n${sms.body}"
}
