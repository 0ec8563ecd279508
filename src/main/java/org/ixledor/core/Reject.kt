package org.ixledor.core

/** Reason codes carried in the body of a REJECT record. */
object Reject {
    /**
     * Sent as the single body byte of a REJECT; BAD_VERSION is also the fallback when a parse
     * error has no reason.
     */
    const val BAD_VERSION = 1
    const val UNKNOWN_DEVICE = 2
    const val PAIRING_CLOSED = 3
    const val BUSY = 4
}
