/*
 * Starts "HelperMain serve PORT TOKEN" as a process whose output goes to a log file in the
 * temporary folder. The test connects to it with the app's HelperBridge, configured through the
 * "helper" prefs. The test checks a full session in order: connect and refuse a wrong token, start
 * streaming and receive info and downlink frames, push uplink frames into call-up.pcm, stop and
 * read stats, then quit with exit 0. The process is destroyed in finally whatever happens.
 */
package org.ixledor.helper

import android.app.Application
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.ixledor.audio.HelperBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** `serve PORT TOKEN` on the device stand-in, driven by the app's own end of the socket. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelperServeTest {
    @get:Rule val dev = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    private fun bridge(port: Int, token: String): HelperBridge {
        // commit writes synchronously, so the HelperBridge built next reads this port and token.
        ctx.getSharedPreferences("helper", 0).edit().putInt("port", port).putString("token", token).commit()
        return HelperBridge(ctx)
    }

    /**
     * Polls every 50 ms and fails with the message what once s seconds pass without ok becoming
     * true.
     */
    private fun until(what: String, s: Int = 20, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + s * 1000L
        while (!ok()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(50) }
    }

    @Test
    fun servesTheBridgeAndRefusesAWrongToken() {
        // Picks a port from 47000 to 48999 from the clock, so separate runs are less likely to
        // collide.
        val port = 47000 + (System.nanoTime() % 2000).toInt()
        val p = ProcessBuilder("stubs/bin/app_process", "/", "org.ixledor.helper.HelperMain", "serve", "$port", "a".repeat(32))
            .redirectErrorStream(true).redirectOutput(File(dev.root, "log"))
            .apply { environment()["TETHER_DEVICE_DIR"] = dev.root.path }.start()
        try {
            val h = bridge(port, "a".repeat(32))
            // The process may take a while to start listening, so connecting is retried for up to
            // 60 s.
            until("helper up", 60) { h.tryConnect() }
            // A bridge with another 32-character token is refused, and the first bridge stays
            // connected.
            assertFalse(bridge(port, "b".repeat(32)).tryConnect())
            assertTrue(h.connected)

            val down = AtomicInteger()
            // Every downlink frame must hold 320 samples, which is 20 ms at 16000 Hz.
            h.onDown = { assertEquals(320, it.size); down.incrementAndGet() }
            h.start(16_000)
            until("started") { h.lastInfo != null }
            assertEquals("downlink", h.lastInfo!!.getString("capture"))
            assertEquals("incall", h.lastInfo!!.getString("inject"))
            until("down frames") { down.get() >= 10 }

            val up = File(dev.root, "call-up.pcm")
            val frame = ShortArray(320) { (it * 50).toShort() }
            // Ten frames of 320 samples, 640 bytes each, give 6400 bytes once the helper has
            // written them all.
            repeat(10) { h.up(frame); Thread.sleep(20) }
            until("injected") { up.length() == 6400L }
            // The frame's samples in little-endian byte order, written ten times in a row.
            val bytes = ByteArray(640) { (frame[it / 2].toInt() shr (it % 2 * 8)).toByte() }
            assertEquals((1..10).flatMap { bytes.toList() }, up.readBytes().toList())

            h.stop()
            until("stats") { h.lastStats != null }
            // Stats arrive after stop, and none of the ten uplink frames was dropped.
            assertEquals(0, h.lastStats!!.getInt("uplinkDroppedFrames"))
            h.quit()
            assertTrue(p.waitFor(10, TimeUnit.SECONDS))
            assertEquals(0, p.exitValue())
        } finally { p.destroy() }
    }
}
