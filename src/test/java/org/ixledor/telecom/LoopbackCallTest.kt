/*
 * Runs DebugReceiver's loopback_call in four modes against a real helper process. setUp pairs with
 * AdbDaemon over adb, marks adb as paired and has helper_start launch the helper. tearDown ends
 * any call, quits the helper and kills any leftover HelperMain serve process.
 */
package org.ixledor.telecom

import android.os.Looper
import org.ixledor.TetherApp
import org.ixledor.adb.Adb
import org.ixledor.debug
import org.ixledor.stubs.AdbDaemon
import org.ixledor.stubs.Device
import org.ixledor.stubs.Telecom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DebugReceiver's loopback_call: a call ends after 250 frames of audio, so the helper runs, started over adb as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class LoopbackCallTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    @Before fun setUp() {
        Device.install(); Telecom.install(app); app.hub.startBackground()
        Adb.reset(); Adb.get(app).pairWithCode(AdbDaemon.openPairing())
        app.prefs.edit().putBoolean("adb_paired", true).apply()
        // setUp fails unless helper_start answers exactly helper running, so every mode runs with
        // the helper up.
        assertEquals("helper running", debug(app, "cmd" to "helper_start"))
    }
    @After fun tearDown() {
        TestConnectionService.endCurrent(); shadowOf(Looper.getMainLooper()).idle()
        app.hub.helper.quit()
        // pkill -f matches the full command line, so a helper left over from an earlier run is
        // stopped as well.
        ProcessBuilder("stubs/bin/pkill", "-f", "HelperMain serve").start().waitFor()
    }

    @Test fun reportsTheStatesOfEachMode() {
        for ((mode, states) in listOf("decline" to "[ringing, ended]", "answer" to "[ringing, active, ended]",
                "remote" to "[ringing, active, ended]", "outgoing" to "[dialing, active, ended]"))
            // Each mode must report its full state sequence: decline never becomes active, and
            // outgoing starts at dialing instead of ringing.
            debug(app, "cmd" to "loopback_call", "mode" to mode).let { assertTrue(it, it.contains("mode=$mode states=$states")) }
    }
}
