/*
 * Exercises the app's jobs that run through the helper process. setUp installs the device and
 * telecom shadows, starts the hub's background work, resets Adb and pairs it with a code from
 * AdbDaemon, then starts the helper through the debug receiver and requires "helper running". Each
 * test then drives commands through debug(), whose string reply is often JSON, and checks prefs,
 * call states and audio counters. tearDown ends any call, idles the main looper, asks the helper
 * to quit, and kills any leftover "HelperMain serve" process so the next test starts a fresh one.
 */
package org.ixledor.helper

import android.os.Looper
import java.io.File
import java.time.Duration
import org.ixledor.TestCentral
import org.ixledor.TetherApp
import org.ixledor.adb.Adb
import org.ixledor.link.DebugReceiver
import org.ixledor.stubs.AdbDaemon
import org.ixledor.stubs.Device
import org.ixledor.stubs.Telecom
import org.ixledor.telecom.TestConnectionService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's jobs that go through the helper, which the app starts over adb on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class HelperAppTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    /**
     * The main looper's shadow idles posted work and advances the looper clock for the timed
     * checks.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        Device.install(); Telecom.install(app); app.hub.startBackground()
        // Adb.reset drops pairing and connection state from earlier tests before pairing again.
        Adb.reset(); Adb.get(app).pairWithCode(AdbDaemon.openPairing())
        assertEquals("helper running", debug("cmd" to "helper_start"))
    }
    @After fun tearDown() {
        TestConnectionService.endCurrent(); main.idle()
        app.hub.helper.quit()
        // pkill matches the serve process by its command line, covering one that quit did not
        // stop.
        ProcessBuilder("stubs/bin/pkill", "-f", "HelperMain serve").start().waitFor()
    }

    /** DebugReceiver driven as `am broadcast` drives it; the main looper runs meanwhile. */
    private fun debug(vararg extras: Pair<String, String>) = org.ixledor.debug(app, *extras)

    @Test fun networkSwitchesAndTheAirplaneFailSafe() {
        // Each switch answers with the resulting network state as JSON: data on, data subscription
        // 2, then airplane mode on.
        assertTrue(JSONObject(debug("cmd" to "net", "what" to "data", "on" to "on")).getBoolean("data"))
        assertEquals(2, JSONObject(debug("cmd" to "net_datasub", "sub" to "2")).getInt("dataSub"))
        assertTrue(JSONObject(debug("cmd" to "airplane", "on" to "on")).getBoolean("airplane"))
        // No central for over 90 s: the next check switches airplane mode off.
        main.idleFor(Duration.ofSeconds(100))
        // The switch-off completes off the main looper, so the pref is polled in real time every
        // 200 ms, for up to 40 s.
        val end = System.currentTimeMillis() + 40_000
        while (app.prefs.getBoolean("airplane_by_tether", false) && System.currentTimeMillis() < end) Thread.sleep(200)
        assertFalse(JSONObject(debug("cmd" to "net")).getBoolean("airplane"))
    }

    @Test fun probeAndACentralsSelftestDuringACall() {
        // The probe reports that call audio cannot be intercepted here, so selftest must choose
        // another method.
        assertFalse(JSONObject(debug("cmd" to "probe")).getBoolean("interceptable"))
        val a = TestCentral(app).connect()
        TestConnectionService.ringIn(app, "5550123")
        // The call id is taken from the first call.state in the ringing state and used to answer.
        val cid = a.await("call.state", where = { it.b.getString("state") == "ringing" }).b.getString("cid")
        a.send("call.answer", JSONObject().put("cid", cid))
        a.await("call.state", where = { it.b.getString("state") == "active" })
        a.send("selftest", id = 9)
        // The selftest is given 40 s to finish and runs while the call is active.
        val r = a.await("selftest.result", 9, ms = 40_000).b
        // The whole result is the failure message. methods[1] must succeed, and the chosen method
        // "incall" is also saved in prefs under inject.
        assertTrue(r.toString(), r.getJSONArray("methods").getJSONObject(1).getBoolean("ok"))
        assertEquals("incall", r.getString("chosen"))
        assertEquals("incall", app.prefs.getString("inject", null))
    }

    @Test fun loopbackCallCarriesAudioBothWays() {
        // The uplink file is deleted first, so its length reflects only this run's call.
        val up = File(AdbDaemon.dir, "call-up.pcm").apply { delete() }
        val r = debug("cmd" to "loopback_call")
        val (down, echoed) = Regex("downFrames=(\\d+) upFrames=(\\d+)").find(r)!!.destructured
        // At least 250 downlink frames must pass, and the uplink count must equal the downlink
        // count, one echoed frame per received frame.
        assertTrue(r, down.toInt() >= 250 && echoed == down)
        assertTrue(r, up.length() > 0 && r.contains("\"inject\":\"incall\"") && r.contains("uplinkDroppedFrames"))
        // The hub's own counters must agree that audio flowed in both directions.
        val (hubDown, hubUp) = Regex("hub: down=(\\d+) up=(\\d+)").find(debug("cmd" to "audio_stats"))!!.destructured
        assertTrue(hubDown.toInt() >= 250 && hubUp.toInt() > 0)
    }
}
