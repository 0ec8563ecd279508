package org.ixledor.audio

import org.ixledor.core.G711

/** G.711 mu-law. 8 kHz, no inter-frame state (so [conceal] is a no-op). */
class PcmuCodec : VoiceCodec {
    override val id = 2
    override val name = "pcmu"
    override val rate = 8000

    /**
     * Always exactly one payload per call, with no splitting into frames.
     */
    override fun encode(pcm: ShortArray): List<ByteArray> = listOf(G711.encode(pcm))

    override fun decode(frame: ByteArray): ShortArray? = G711.decode(frame)
}
