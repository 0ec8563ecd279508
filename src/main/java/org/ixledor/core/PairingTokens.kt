package org.ixledor.core

/**
 * Remembers the last completed token rotation together with the central's key,
 * held for [windowMs] so that the same central asking again shortly afterwards
 * gets that token back.
 */
class PairingTokens(private val windowMs: Long, private val now: () -> Long = System::currentTimeMillis) {
    /**
     * Only one rotation is kept; each completed call replaces the previous one.
     */
    private var last: Triple<ByteArray, ByteArray, Long>? = null   // (token, pairedCentralKey, holdUntil)

    /** Record a finished rotation, held until [now]+[windowMs]. */
    @Synchronized
    fun completed(token: ByteArray, centralKey: ByteArray) {
        last = Triple(token, centralKey, now() + windowMs)
    }

    /**
     * Returns [open] when it is set; otherwise the recently completed token if it
     * belongs to [centralKey] and is still held, or null.
     */
    @Synchronized
    fun tokenFor(centralKey: ByteArray, open: ByteArray?): ByteArray? {
        // An open token wins whatever centralKey is passed.
        if (open != null) return open
        // Keys are compared by content. The hold ends at holdUntil itself, because the comparison
        // is strict.
        return last?.takeIf { it.second.contentEquals(centralKey) && now() < it.third }?.first
    }
}
