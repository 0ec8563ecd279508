package org.ixledor.helper

/** Mic injection -- the receiving ("down") side. */
interface Inject {
    /** Human-readable tag for status/errors. */
    val name: String

    /** Ring depth in frames. */
    fun bufferFrames(): Int

    /** One-way injection latency in ms. */
    fun latencyMs(): Int

    /** Frames queued and not yet played out, or -1 if unknown. */
    fun queuedFrames(): Int = -1

    /** Where the injected audio is routed. */
    fun routedTo(): String

    /** Write [n] frames from [buf]. */
    fun write(buf: ShortArray, n: Int = buf.size)

    /**
     * Returns nothing, so callers cannot learn here whether queued frames were played out.
     */
    fun stop()
}
