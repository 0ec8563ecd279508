package org.ixledor.core

/** What the hub accepts from a central. */
object LinkRules {
    /** A central whose pairing code is not yet confirmed may only confirm it and keep the link alive. */
    fun allowedWhilePending(t: String): Boolean = t == T.PAIR_CONFIRM || t == T.PING || t == T.PONG

    /** The name a central sets for this gateway, trimmed: 1-60 characters without control characters, else null. */
    fun gatewayName(name: String): String? =
        name.trim().takeIf { it.length in 1..60 && it.none(Char::isISOControl) }
}
