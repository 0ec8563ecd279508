/*
 * Encodes and decodes 16-bit mono PCM as Opus with a pure-Java encoder and decoder, created once
 * per instance and tuned in init for VBR voice capped at wideband. encode cuts input into 20 ms
 * frames, decode turns one packet into PCM, and conceal asks the decoder for one frame of loss
 * concealment; those two return null instead of throwing.
 */
package org.ixledor.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusBandwidth
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Opus voice via Concentus (pure Java — no JNI). VBR mono, wideband.
 */
class OpusCodec(
    override val rate: Int = 16000,
    val bitrate: Int = 32000,
    complexity: Int = 3,
) : VoiceCodec {
    companion object {
        fun available() = true // pure Java: always present
    }

    override val id = 1
    override val name = "opus"

    /**
     * 320 samples at 16000 Hz.
     */
    private val frame = rate / 50 // 20 ms
    private val enc = OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP)
    private val dec = OpusDecoder(rate, 1)
    private val out = ByteArray(1275) // Opus max packet

    init {
        enc.bitrate = bitrate
        enc.complexity = complexity
        enc.signalType = OpusSignal.OPUS_SIGNAL_VOICE
        enc.maxBandwidth = OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND // 16 kHz voice; raise toward FULLBAND for 48 kHz
        enc.useVBR = true
        enc.useConstrainedVBR = true
        enc.useDTX = false
        enc.useInbandFEC = false
    }

    override fun release() {
    }

    override fun encode(pcm: ShortArray): List<ByteArray> {
        val result = ArrayList<ByteArray>(1)
        var pos = 0
        // Only whole frames are encoded: 700 samples at 16000 Hz give two packets and the last 60
        // are dropped.
        while (pos + frame <= pcm.size) {
            val n = enc.encode(pcm, pos, frame, out, 0, out.size)
            // out is reused, so each packet is copied to its own n-byte array.
            if (n > 0) result.add(out.copyOf(n))
            pos += frame
        }
        return result
    }

    override fun decode(frame: ByteArray): ShortArray? =
        try {
            // Room for three frames, 60 ms of output.
            val pcm = ShortArray(this.frame * 3)
            val n = dec.decode(frame, 0, frame.size, pcm, 0, pcm.size, false)
            if (n > 0) pcm.copyOf(n) else null
        } catch (_: Exception) {
            null // corrupt frame -> drop & continue
        }

    override fun conceal(): ShortArray? =
        try {
            val pcm = ShortArray(this.frame)
            // A null packet makes the decoder synthesize one frame from its state.
            val n = dec.decode(null, 0, 0, pcm, 0, pcm.size, false)
            if (n > 0) pcm.copyOf(n) else null
        } catch (_: Exception) {
            null
        }
}
