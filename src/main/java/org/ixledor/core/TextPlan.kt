package org.ixledor.core

// Everything about a scheduled text that is a fact rather than Android: what
// counts as a number, what may be scheduled, when one is due, and whether a
// call warrants a reply.
object TextPlan {
    const val PENDING = "pending"; const val SENDING = "sending"
    const val SENT = "sent"; const val MISSED = "missed"; const val FAILED = "failed"

    const val MAX_PENDING = 50
    const val BODY_MAX = 1000
    const val LATE_MS = 60 * 60_000L       // later than this past its time, a text is missed, not sent
    const val REPLY_GAP_MS = 12 * 3600_000L // at most one reply per number in this window
    const val REPLY_FRESH_MS = 10 * 60_000L // only calls younger than this get a reply

    /**
     * Each character's index is its digit value, so '0' + index gives the ASCII digit.
     */
    private const val PERSIAN = "۰۱۲۳۴۵۶۷۸۹"
    private const val ARABIC = "٠١٢٣٤٥٦٧٨٩"

    // A dialable number: Persian and Arabic digits become ASCII, spaces, dashes
    // and parentheses are dropped, and what remains must be an optional leading
    // + followed by 3-20 digits.
    fun number(raw: String): String? {
        val ascii = raw.trim().map { ch ->
            PERSIAN.indexOf(ch).takeIf { it >= 0 }?.let { ('0' + it) }
                ?: ARABIC.indexOf(ch).takeIf { it >= 0 }?.let { ('0' + it) }
                ?: ch
        }.joinToString("").replace(Regex("[\\s\\-()]"), "")
        // A leading + is the only non-digit kept. "۰۹۱۲ ۳۴۵-۶۷۸۹" becomes "09123456789", and "12"
        // is refused.
        return if (ascii.matches(Regex("\\+?\\d{3,20}"))) ascii else null
    }

    // null when the send may be scheduled; otherwise the refusal reason.
    fun refusal(to: String, body: String, at: Long, now: Long, pending: Int): String? = when {
        number(to) == null -> "number"
        // Whitespace-only bodies are refused, and length counts UTF-16 chars.
        body.isBlank() || body.length > BODY_MAX -> "body"
        at <= now -> "past"        // "0 minutes in the future" must not queue a send
        pending >= MAX_PENDING -> "full"
        else -> null
    }

    // Due now → (send, missed). Late-by-too-long misses rather than sends.
    fun due(items: List<ScheduledText>, now: Long): Pair<List<ScheduledText>, List<ScheduledText>> {
        // Only PENDING rows count; SENDING ones are excluded, so an in-flight text is not picked
        // up again.
        val ready = items.filter { it.state == PENDING && it.at <= now }
        // The first list sends. Due at 10:00 and run at 11:00 it still sends, but one millisecond
        // later it is missed.
        return ready.partition { now - it.at <= LATE_MS }
    }

    /**
     * This is null when nothing is pending.
     */
    fun next(items: List<ScheduledText>): Long? = items.filter { it.state == PENDING }.minOfOrNull { it.at }

    // Whether a call gets a reply: a valid number of at least 10 digits, a call
    // still fresh, and no earlier reply within the gap.
    fun replies(number: String, callAt: Long, now: Long, lastReply: Long?): Boolean {
        val n = number(number) ?: return false
        // The + does not count, so "+98" and nine digits is short.
        if (n.removePrefix("+").length < 10) return false
        if (now - callAt > REPLY_FRESH_MS) return false
        // Exactly REPLY_GAP_MS after the last reply is enough to allow another.
        return lastReply == null || now - lastReply >= REPLY_GAP_MS
    }
}
