// Stand-in for the device under app_process: runs a class's main() on Robolectric as a phone in a call (call audio, audio parameters, data SIM service, tethering service).
package org.ixledor.stubs

import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.net.IIntResultListener
import android.net.ITetheringConnector
import android.net.TetheringRequestParcel
import com.android.internal.telephony.ISub
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.ixledor.helper.ShellEnv
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowServiceManager

object HelperHost {
    private const val ARGS = "tether.host.args"

    /** args: CLASS [ARGS...], as app_process takes them after its directory; or `--wait DIR HOLDERS`: booted ahead,
     *  the host waits in DIR for a call to hand them over (stubs/bin/app_process). */
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ARGS, args.joinToString("\u0001"))
        val r = JUnitCore().run(HelperRun::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }

    /** Runs in the sandbox: sets the device up, then the class's main(). */
    fun inDevice() {
        var args = System.getProperty(ARGS)!!.split('\u0001')
        if (args[0] == "--wait") args = called(File(args[1]), File(args[2]))
        else System.getenv("CLASSPATH")?.let { System.setProperty("java.class.path", it) }
        val dev = File(System.getenv("TETHER_DEVICE_DIR") ?: "target/device").apply { mkdirs() }
        callAudio(dev)
        dataSubscriptions()
        tethering()
        // The device is in a call; its audio is the far end below.
        ShellEnv.audioManager.mode = AudioManager.MODE_IN_CALL
        Class.forName(args[0]).getMethod("main", Array<String>::class.java)
            .invoke(null, args.drop(1).toTypedArray())
    }

    /**
     * Waits, ready, in [dir] until a call takes it (renaming "ready" to "taken.PID") and hands over its pid, CLASSPATH,
     * the class and its arguments, one a line; then writes to the caller's standard output and error, and ends
     * when the caller does. Not taken while no process in [holders] has lived for a minute, it ends.
     */
    private fun called(dir: File, holders: File): List<String> {
        File(dir, "ready").writeText("${ProcessHandle.current().pid()}\n")
        Thread({
            var held = System.currentTimeMillis()
            while (true) {
                val taken = dir.list()?.firstOrNull { it.startsWith("taken.") }
                if (taken != null) {
                    if (!alive(taken.removePrefix("taken."))) exitProcess(143)
                } else if (holders.takeIf { it.exists() }?.readLines()?.any(::alive) == true) {
                    held = System.currentTimeMillis()
                } else if (System.currentTimeMillis() - held > 60_000 &&
                    (File(dir, "ready").renameTo(File(dir, "taken.0")) || !dir.exists())) {
                    exitProcess(0)
                }
                Thread.sleep(100)
            }
        }, "caller").apply { isDaemon = true }.start()
        val req = File(dir, "req").readLines()
        System.setOut(PrintStream(FileOutputStream("/proc/${req[0]}/fd/1", true), true))
        System.setErr(PrintStream(FileOutputStream("/proc/${req[0]}/fd/2", true), true))
        req[1].takeIf { it.isNotEmpty() }?.let { System.setProperty("java.class.path", it) }
        return req.drop(2)
    }

    /** A process that runs (a zombie has ended). */
    private fun alive(pid: String) = runCatching { File("/proc/${pid.trim()}/stat").readText().substringAfterLast(") ")[0] != 'Z' }
        .getOrDefault(false)

    /** The call's far end: recorders hear call-down.pcm (16-bit LE mono, looped) or, without it, a
     *  440 Hz voice, in real time; what tracks play is appended to call-up.pcm. */
    private fun callAudio(dev: File) {
        val down = File(dev, "call-down.pcm").takeIf { it.length() >= 2 }?.readBytes()
        val up = File(dev, "call-up.pcm")
        // Robolectric asks for the source on every read: each recorder keeps its own place in the call.
        val ears = java.util.Collections.synchronizedMap(java.util.WeakHashMap<AudioRecord, FarEnd>())
        ShadowAudioRecord.setSourceProvider { rec -> ears.getOrPut(rec) { FarEnd(rec, down) } }
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            synchronized(up) { FileOutputStream(up, true).use { it.write(data) } }
        }
    }

    private class FarEnd(rec: AudioRecord, private val pcm: ByteArray?) : ShadowAudioRecord.AudioRecordSource {
        private val rate = rec.sampleRate
        private val start = System.nanoTime()
        private var pos = 0L

        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            val wait = start + (pos + n) * 1_000_000_000L / rate - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until n) a[off + i] = sample(pos + i)
            pos += n
            return n
        }

        private fun sample(i: Long): Short = if (pcm == null) (sin(2 * PI * 440 * i / rate) * 6000).toInt().toShort()
            else ((i * 2) % (pcm.size and 1.inv())).toInt().let { k ->
                ((pcm[k].toInt() and 0xFF) or (pcm[k + 1].toInt() shl 8)).toShort() }
    }

    /** The data-subscription service: the default data SIM lives in the global setting multi_sim_data_call. */
    private fun dataSubscriptions() {
        val isub = java.lang.reflect.Proxy.newProxyInstance(ISub::class.java.classLoader, arrayOf(ISub::class.java)) { _, m, a ->
            when (m.name) {
                "setDefaultDataSubId" -> { settings("put", "global", "multi_sim_data_call", "${a[0]}"); null }
                "getDefaultDataSubId" -> settings("get", "global", "multi_sim_data_call").toIntOrNull() ?: -1
                "toString" -> "ISub stand-in"
                "hashCode" -> 0
                "equals" -> false
                else -> when (m.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> -1
                    Long::class.javaPrimitiveType -> -1L
                    else -> null
                }
            }
        } as ISub
        ShadowServiceManager.addBinderService("isub", ISub::class.java, isub)
    }

    /** The tethering service: tethered interfaces live in the global setting tether_state as "iface:State,…"
     *  (wifi as wlan1, bluetooth as bt-pan), as the dumpsys stand-in reports them. */
    private fun tethering() {
        val ifaces = mapOf(0 to "wlan1", 2 to "bt-pan")
        fun set(type: Int, on: Boolean): Int {
            val iface = ifaces.getValue(type)
            val st = settings("get", "global", "tether_state").split(',')
                .filter { it.isNotEmpty() && it != "null" && it.substringBefore(':') != iface }
            settings("put", "global", "tether_state", (st + listOfNotNull("$iface:TetheredState".takeIf { on })).joinToString(","))
            return 0
        }
        val tc = java.lang.reflect.Proxy.newProxyInstance(ITetheringConnector::class.java.classLoader, arrayOf(ITetheringConnector::class.java)) { _, m, a ->
            when (m.name) {
                "startTethering" -> (a[3] as IIntResultListener).onResult(set((a[0] as TetheringRequestParcel).tetheringType, true))
                "stopTethering" -> (a[3] as IIntResultListener).onResult(set(a[0] as Int, false))
                "toString" -> "ITetheringConnector stand-in"
                "hashCode" -> 0
                "equals" -> false
                else -> null
            }
        } as ITetheringConnector
        ShadowServiceManager.addBinderService("tethering", ITetheringConnector::class.java, tc)
    }

    private fun settings(vararg a: String): String =
        ProcessBuilder("settings", *a).redirectErrorStream(true).start().let { p ->
            p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
        }
}

/** The audio HAL's parameters as AudioManager reaches them: "k=v" pairs set (with or without a closing ';') and
 *  read back as "k=v" (Robolectric's own shadow reads back nothing). */
@Implements(AudioManager::class)
class HelperAudioHal : ShadowAudioManager() {
    @Implementation
    override fun setParameters(keyValuePairs: String) =
        super.setParameters(if (keyValuePairs.endsWith(";")) keyValuePairs else "$keyValuePairs;")

    @Implementation
    override fun getParameters(keys: String): String =
        keys.split(';').filter { it.isNotEmpty() }.mapNotNull { k -> getParameter(k)?.let { "$k=$it" } }.joinToString(";")
}

/** Tracks written with 16-bit samples reach the call too (Robolectric's shadow only hears byte writes). */
@Implements(AudioTrack::class)
class HelperCallTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        val b = ByteArray(n * 2) { (data[off + it / 2].toInt() shr (it % 2 * 8)).toByte() }
        return native_write_byte(b, 0, b.size, format, blocking) / 2
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], manifest = Config.NONE, application = android.app.Application::class, shadows = [HelperAudioHal::class, HelperCallTrack::class])
class HelperRun {
    @Test
    fun run() = HelperHost.inDevice()
}
