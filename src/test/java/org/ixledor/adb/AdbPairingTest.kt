/*
 * Pairs adb through the AdbDaemon stub the way a user would, by typing the code shown on the
 * device into the setup notification's inline reply, and runs the debug commands that pair and
 * open a shell. Each test starts from a freshly installed stub Device and a reset Adb. Teardown
 * quits the hub's helper and kills any "HelperMain serve" process with the stub pkill, so no
 * helper outlives its test. deliver hands a receiver a pending result and blocks until that result
 * finishes, which makes every broadcast synchronous for the assertions.
 */
package org.ixledor.adb

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import java.io.File
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.link.DebugReceiver
import org.ixledor.stubs.AdbDaemon
import org.ixledor.stubs.Device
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** Pairing adb through the setup notification's inline reply, and the debug commands that pair and run a shell. */
@RunWith(RobolectricTestRunner::class)
class AdbPairingTest {
    /**
     * The cast throws if the Robolectric application is not a TetherApp.
     */
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    @Before fun setUp() { Device.install(); Adb.reset() }
    @After fun tearDown() {
        app.hub.helper.quit()
        // waitFor makes sure the kill has finished before the next test starts.
        ProcessBuilder("stubs/bin/pkill", "-f", "HelperMain serve").start().waitFor()
    }

    /** Runs [r] as the system delivers [intent] to it and waits until it finishes. */
    private fun deliver(r: BroadcastReceiver, intent: Intent): String? {
        // The receiver is given a pending result like the one the system would attach, so goAsync
        // and setResultData work outside a real broadcast.
        val pending = BroadcastReceiver.PendingResult(0, null, null,
            BroadcastReceiver.PendingResult.TYPE_COMPONENT, true, false, null, 0, 0)
        r.setPendingResult(pending)
        r.onReceive(app, intent)
        // get blocks until the receiver calls finish, possibly from another thread; reading
        // resultData any earlier could return null.
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get()
        return pending.resultData
    }

    /**
     * single() fails unless exactly one notification is posted, so every caller also checks that
     * only the setup notification is showing.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /** The user opens pairing on the device, then types [code] into the notification's inline reply. */
    private fun reply(code: (String) -> String) {
        val shown = AdbDaemon.openPairing()
        Adb.updateNotification(app, app.getString(R.string.adb_notif_text), false)
        val action = notification().actions.single()
        val sent = shadowOf(action.actionIntent).savedIntent
        assertEquals(AdbPairingReceiver::class.java.name, sent.component!!.className)
        val intent = Intent(sent)
        // The typed text goes under the key "code", which has to match the notification's
        // RemoteInput key or the receiver finds no reply.
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("code", code(shown)) })
        deliver(AdbPairingReceiver(), intent)
    }

    /**
     * "android.text" is the extras key of the notification's content text.
     */
    private fun shown() = notification().extras.getCharSequence("android.text").toString()

    @Test fun replyWithShownCodePairsGrantsAndStartsHelper() {
        // The code is retyped with a space after its third digit, for example "123456" becomes
        // "123 456", to show that the receiver accepts spaced input.
        reply { "${it.take(3)} ${it.drop(3)}" }
        assertTrue(app.prefs.getBoolean("adb_paired", false))
        assertEquals(app.getString(R.string.adb_paired), shown())
        // After pairing, the reply action is gone from the notification.
        assertEquals(null, notification().actions)
        // The stub daemon records what it granted to a package in the file packages/<package
        // name>.
        val grants = File(AdbDaemon.dir, "packages/${app.packageName}").readLines()
        assertTrue(grants.containsAll(listOf("perm:android.permission.WRITE_SECURE_SETTINGS", "op:WRITE_SMS=allow")))
        assertTrue(app.hub.helper.connected)
    }

    @Test fun wrongCodeLeavesUnpairedAndSaysWhy() {
        // Adds one modulo a million, so the reply always differs from the shown code: "123456"
        // becomes "123457" and "999999" wraps to "000000".
        reply { "%06d".format((it.toInt() + 1) % 1_000_000) }
        assertFalse(app.prefs.getBoolean("adb_paired", false))
        assertEquals(app.getString(R.string.adb_failed, "wrong pairing code"), shown())
    }

    @Test fun debugPairAndShellAnswer() {
        fun debug(vararg kv: Pair<String, String>) =
            deliver(DebugReceiver(), Intent().apply { kv.forEach { (k, v) -> putExtra(k, v) } })
        // Before pairing, the shell fails and the receiver returns the exception as "error: "
        // followed by the exception.
        assertEquals("error: java.io.IOException: device unauthorized", debug("cmd" to "adb_shell", "sh" to "echo hi"))
        assertEquals("paired", debug("cmd" to "adb_pair", "code" to AdbDaemon.openPairing()))
        // Both commands' output comes back in one result, showing that pairing granted WRITE_SMS.
        assertEquals("hi | WRITE_SMS: allow", debug("cmd" to "adb_shell", "sh" to "echo hi; appops get ${app.packageName} WRITE_SMS"))
    }
}
