package org.ixledor.helper

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call's audio as the shell uid reaches it: capture of what the far party says and injection
 * of what the central's user says, each by the methods in the order they are tried.
 */
object CallAudio {
    /** Capture methods, in the order tried: the platform's call-audio interception (Android 13+)
     *  first, then the call's downlink and whole-call recording sources. */
    val captureMethods = listOf("intercept", "downlink", "voicecall")
    /** Inject methods, in the order tried: interception first, then a voice-call playback track
     *  that the device mixes into the call. */
    val injectMethods = listOf("intercept", "incall")

    /** Vendor audio parameter that silences the phone's own call playback (Samsung). */
    private const val SAMSUNG_CALL_MUTE = "g_call_mute_rx"
    /** Peak below which captured audio counts as silence in the self-test. */
    private const val SILENCE = 64

    private val am: AudioManager get() = ShellEnv.audioManager

    /** True on a Samsung whose audio HAL knows the call-mute parameter. */
    val hasSamsungCallMute: Boolean by lazy {
        Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            runCatching { am.getParameters(SAMSUNG_CALL_MUTE).startsWith("$SAMSUNG_CALL_MUTE=") }.getOrDefault(false)
    }

    private fun format(rate: Int, mask: Int) = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(mask).build()

    fun openCapture(m: String, rate: Int): Capture {
        val fmt = format(rate, AudioFormat.CHANNEL_IN_MONO)
        val rec = when (m) {
            "intercept" -> am.getCallDownlinkExtractionAudioRecord(fmt)
            "downlink", "voicecall" -> AudioRecord.Builder()
                .setContext(ShellEnv.getContext())
                .setAudioSource(if (m == "downlink") MediaRecorder.AudioSource.VOICE_DOWNLINK else MediaRecorder.AudioSource.VOICE_CALL)
                .setAudioFormat(fmt)
                // at least four 20 ms frames
                .setBufferSizeInBytes(maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), rate / 50 * 2 * 4))
                .build()
            else -> throw IllegalArgumentException("unknown capture method $m")
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); throw IllegalStateException("$m: recorder not initialized") }
        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) { rec.release(); throw IllegalStateException("$m: recording did not start") }
        return object : Capture {
            override val name = m
            override fun read(buf: ShortArray) = rec.read(buf, 0, buf.size)
            override fun bufferFrames() = rec.bufferSizeInFrames
            override fun stop() { runCatching { rec.stop() }; rec.release() }
        }
    }

    fun openInject(m: String, rate: Int): Inject {
        val fmt = format(rate, AudioFormat.CHANNEL_OUT_MONO)
        val track = when (m) {
            "intercept" -> am.getCallUplinkInjectionAudioTrack(fmt)
            "incall" -> AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), rate / 50 * 2 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            else -> throw IllegalArgumentException("unknown inject method $m")
        }
        if (track.state != AudioTrack.STATE_INITIALIZED) { track.release(); throw IllegalStateException("$m: track not initialized") }
        track.play()
        return object : Inject {
            @Volatile private var written = 0L
            override val name = m
            override fun bufferFrames() = track.bufferSizeInFrames
            override fun latencyMs() = track.latency
            override fun queuedFrames() = (written - (track.playbackHeadPosition.toLong() and 0xFFFFFFFFL)).toInt().coerceAtLeast(0)
            override fun routedTo(): String =
                if (m == "intercept") "call uplink" else track.routedDevice?.let { deviceName(it) } ?: "default output"
            override fun write(buf: ShortArray, n: Int) {
                val w = track.write(buf, 0, n)
                if (w < 0) throw IllegalStateException("$m: write failed ($w)")
                written += w
            }
            override fun stop() { runCatching { track.stop() }; track.release() }
        }
    }

    private fun deviceName(d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        else -> "device type ${d.type}"
    } + (d.productName?.toString()?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: "")

    /** What the platform says about call audio now, without opening anything. */
    fun probe(): JSONObject {
        val o = JSONObject().put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL)
        runCatching { o.put("mode", am.mode) }
        runCatching { am.isPstnCallAudioInterceptable }
            .onSuccess { o.put("interceptable", it) }
            .onFailure { o.put("interceptable", false).put("err", describe(it)) }
        return o.put("capture", JSONArray(captureMethods)).put("inject", JSONArray(injectMethods))
            .put("samsungCallMute", hasSamsungCallMute)
    }

    /** Opens every method during a live call: a capture passes when it hears more than silence
     *  in half a second, an inject method when half a second of tone plays through it. The first
     *  inject method that passes is "chosen". */
    fun selfTest(): JSONObject {
        val rate = 16_000
        val methods = JSONArray()
        fun entry(name: String, ok: Boolean, note: String) =
            methods.put(JSONObject().put("name", name).put("ok", ok).put("note", note))
        for (m in captureMethods) try {
            val c = openCapture(m, rate)
            try {
                val buf = ShortArray(rate / 50)
                var got = 0; var peak = 0
                repeat(25) {
                    val n = c.read(buf)
                    for (i in 0 until n) peak = maxOf(peak, abs(buf[i].toInt()))
                    if (n > 0) got += n
                }
                entry("capture:$m", peak > SILENCE, "read $got samples, peak $peak")
            } finally { c.stop() }
        } catch (t: Throwable) { entry("capture:$m", false, describe(t)) }
        var chosen: String? = null
        for (m in injectMethods) try {
            val j = openInject(m, rate)
            try {
                repeat(25) { j.write(tone(800.0, rate, rate / 50, offset = it * rate / 50)) }
                entry("inject:$m", true, "routed to ${j.routedTo()}, latency ${j.latencyMs()} ms")
                if (chosen == null) chosen = m
            } finally { j.stop() }
        } catch (t: Throwable) { entry("inject:$m", false, describe(t)) }
        return JSONObject().put("methods", methods).apply { chosen?.let { put("chosen", it) } }
    }

    /** [n] samples of a sine at [freq] Hz, starting [offset] samples into it. */
    fun tone(freq: Double, rate: Int, n: Int, offset: Int = 0): ShortArray =
        ShortArray(n) { (sin(2 * PI * freq * (offset + it) / rate) * 8000).toInt().toShort() }

    /** One line for an error: the innermost reflective cause, its class and message. */
    fun describe(t: Throwable): String {
        var e = t
        while ((e is java.lang.reflect.InvocationTargetException || e is java.lang.reflect.UndeclaredThrowableException) &&
            e.cause != null) e = e.cause!!
        return "${e.javaClass.simpleName}: ${e.message?.trim() ?: ""}".trimEnd(' ', ':')
    }

    /** Mutes or restores the phone's own playback of the call where the device can
     *  (Samsung's call mute); reports the earpiece's state, failures go to [errs]. */
    fun localCallAudio(mute: Boolean, errs: JSONArray): String {
        if (!hasSamsungCallMute) return "unchanged"
        return try {
            am.setParameters("$SAMSUNG_CALL_MUTE=${if (mute) "on" else "off"}")
            if (mute) "muted" else "restored"
        } catch (t: Throwable) { errs.put("earpiece ${describe(t)}"); "error" }
    }
}
