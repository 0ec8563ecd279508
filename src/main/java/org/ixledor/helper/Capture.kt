package org.ixledor.helper

/** Device playback capture -- the sending ("up") side. */
interface Capture {
    /** Human-readable tag for status/errors. */
    val name: String

    /** Read frames into [buf]; returns the number of frames read. */
    fun read(buf: ShortArray): Int

    /** Capture buffer depth in frames. */
    fun bufferFrames(): Int

    /** Frames already captured and not yet read, or -1 if unknown. */
    fun backlogFrames(): Int = -1

    /**
     * Returns nothing, so a failure to stop cannot be reported through this call.
     */
    fun stop()
}
