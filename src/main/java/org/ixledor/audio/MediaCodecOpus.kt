/*
 * Wraps a platform Opus encoder and decoder, both configured and started in the constructor, to
 * turn 16-bit mono PCM into Opus packets and back. Each encode or decode call queues at most one
 * input, then drains every output already ready, so results can lag their input. Decoded PCM is
 * resampled to rate whenever the decoder reports another output rate.
 */
package org.ixledor.audio

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus via the Android platform [MediaCodec] (`audio/opus`). The decoder needs a CSD-0 `OpusHead`,
 * built via [opusHead]. Check [available] before use.
 */
class MediaCodecOpus(
    override val rate: Int = 16000,
    bitrate: Int = 24000,
) : VoiceCodec {
    override val id = 1
    override val name = "opus"

    private val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    private val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    private val encInfo = MediaCodec.BufferInfo()
    private val decInfo = MediaCodec.BufferInfo()
    /**
     * Presentation times are in microseconds and advance once per queued buffer.
     */
    private var pts = 0L
    private var decPts = 0L
    private var decRate = rate

    init {
        val ef = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, rate, 1)
        ef.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        // rate / 50 samples is 20 ms; times 8 gives 2560 bytes at 16000 Hz, room for 1280 samples.
        ef.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, rate / 50 * 8)
        enc.configure(ef, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()

        val df = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, rate, 1)
        df.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead(rate)))
        df.setByteBuffer("csd-1", le64(0L)) // pre-skip, ns
        df.setByteBuffer("csd-2", le64(80_000_000L)) // seek pre-roll, ns
        dec.configure(df, null, null, 0)
        dec.start()
    }

    override fun encode(pcm: ShortArray): List<ByteArray> {
        // Waits up to 20 ms for an input buffer; if none frees, this pcm is not queued and only
        // ready output is drained.
        val ii = enc.dequeueInputBuffer(20_000)
        if (ii >= 0) {
            val b = enc.getInputBuffer(ii)!!
            b.clear()
            b.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm)
            enc.queueInputBuffer(ii, 0, pcm.size * 2, pts, 0)
            // For example, 320 samples at 16000 Hz advance pts by 20_000 µs.
            pts += pcm.size * 1_000_000L / rate // microseconds
        }
        val out = ArrayList<ByteArray>()
        while (true) {
            // Timeout 0 polls without blocking, and any negative status ends the loop.
            val oi = enc.dequeueOutputBuffer(encInfo, 0)
            if (oi < 0) break
            // Codec-config and empty buffers are released without being returned.
            if (encInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && encInfo.size > 0) {
                val ob = enc.getOutputBuffer(oi)!!
                val bytes = ByteArray(encInfo.size)
                ob.position(encInfo.offset)
                ob.get(bytes)
                out.add(bytes)
            }
            enc.releaseOutputBuffer(oi, false)
        }
        return out
    }

    override fun decode(frame: ByteArray): ShortArray? {
        var result: ShortArray? = null
        val ii = dec.dequeueInputBuffer(20_000)
        if (ii >= 0) {
            val b = dec.getInputBuffer(ii)!!
            b.clear()
            b.put(frame)
            dec.queueInputBuffer(ii, 0, frame.size, decPts, 0)
            // Each packet is stamped 20 ms after the previous one, whatever its real length.
            decPts += 20_000L
        }
        while (true) {
            val oi = dec.dequeueOutputBuffer(decInfo, 0)
            // The new rate applies to every buffer converted after it in this loop.
            if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                decRate = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                continue
            }
            if (oi < 0) break
            if (decInfo.size > 0) {
                val ob = dec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN)
                ob.position(decInfo.offset)
                val pcm = ShortArray(decInfo.size / 2)
                ob.asShortBuffer().get(pcm)
                // Every buffer ready in this call is kept, in order.
                val piece = if (decRate != rate) Resample.linear(pcm, decRate, rate) else pcm
                result = result?.plus(piece) ?: piece
            }
            dec.releaseOutputBuffer(oi, false)
        }
        // Null when no decoded buffer was ready during this call.
        return result
    }

    override fun release() {
        // Separate runCatching blocks let the decoder be freed even if stopping the encoder
        // throws.
        runCatching {
            enc.stop(); enc.release()
        }
        runCatching {
            dec.stop(); dec.release()
        }
    }

    companion object {
        /** True if both an Opus encoder and an Opus decoder are available on this device. */
        fun available(): Boolean =
            try {
                // The decoder lookup runs only after an encoder is found, with the OpusHead added
                // first.
                val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1)
                list.findEncoderForFormat(fmt) != null &&
                    run {
                        fmt.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead(16000)))
                        list.findDecoderForFormat(fmt) != null
                    }
            } catch (t: Throwable) {
                // Any throwable from the lookups counts as unavailable.
                Log.w("Tether", "opus probe failed", t); false
            }

        /** CSD-0 `OpusHead` for a mono stream (pre-skip/mapping family left at 0). */
        fun opusHead(rate: Int): ByteArray {
            // 8 magic bytes, version, channels, 2 pre-skip, 4 rate, 2 gain and the family byte
            // make 19.
            val b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            b.put("OpusHead".toByteArray())
            b.put(1) // version
            b.put(1) // channel count
            b.putShort(0) // pre-skip
            b.putInt(rate) // input sample rate (informational)
            b.putShort(0) // output gain Q7.8
            b.put(0) // channel mapping family
            return b.array()
        }

        private fun le64(v: Long): ByteBuffer {
            val bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v)
            // Flip sets position 0 and limit 8 so all eight bytes are readable.
            bb.flip()
            return bb
        }
    }
}
