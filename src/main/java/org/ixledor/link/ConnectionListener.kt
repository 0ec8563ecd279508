package org.ixledor.link

import org.ixledor.core.Message

/**
 * admits, onEstablished, onMessage and onAudio run while Connection's monitor is held.
 */
interface ConnectionListener {
    /** May this peer talk at all? Decided on the hello alone, before we commit any work to it. */
    fun admits(c: Connection): Boolean = true
    fun onEstablished(c: Connection, newlyPaired: Boolean)
    fun onMessage(c: Connection, m: Message)
    fun onAudio(c: Connection, payload: ByteArray)
    fun onClosed(c: Connection)
}
