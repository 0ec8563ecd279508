package org.ixledor.link

import java.io.IOException

/**
 * One byte link toward a paired central.
 */
interface Transport {
    /** Human label for the status/overlay, e.g. "l2cap". */
    val label: String
    val address: String
    /**
     * Defaults to false; an implementation overrides it to report otherwise.
     */
    val dry: Boolean get() = false

    /** Begin delivering inbound bytes to `onBytes` (on an arbitrary thread); `onClosed`
     *  fires once when the link ends. */
    fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit)

    /**
     * L2capTransport throws IOException here once closed.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun write(bytes: ByteArray)

    fun close()
}
