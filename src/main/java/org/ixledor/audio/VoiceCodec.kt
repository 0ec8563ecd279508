package org.ixledor.audio

/**
 * Pluggable codec for voice frames.
 */
interface VoiceCodec {
    val rate: Int
    /**
     * Both Opus classes use 1, so this identifies the payload format rather than the
     * implementation.
     */
    val id: Int
    val name: String

    /** PCM 16-bit mono @[rate] -> encoded payloads to send (may hold zero or more). */
    fun encode(pcm: ShortArray): List<ByteArray>

    /** Encoded payload -> PCM 16-bit mono @[rate], or null if nothing. */
    fun decode(frame: ByteArray): ShortArray?

    /**
     * Synthesize a frame to play in place of a lost one. Null = this codec has no concealment to offer.
     */
    fun conceal(): ShortArray? = null

    /** Release codec resources. */
    fun release() {}
}
