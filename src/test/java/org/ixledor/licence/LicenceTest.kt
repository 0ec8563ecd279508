/*
 * Checks that each licence call reaches LicenceServer, which refuses with an invalid session, and
 * that the app handles the refusal as its code dictates. Before each test the server is started
 * and its request log cleared. Requests are recorded as "METHOD path" strings. Tests set the token
 * and device in the licence prefs directly, tap MainActivity's text views by their string
 * resources, and then check requests, lastError, logs under the "Ixledor" tag, notifications and
 * the gate.
 */
package org.ixledor.licence

import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Base64
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.CallInfo
import org.ixledor.core.P256
import org.ixledor.link.LinkService
import org.ixledor.pastTheLicenceGate
import org.ixledor.stubs.LicenceServer
import org.ixledor.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Each account call reaches the refusing licence server stand-in and is handled as its code says.
 *  Signed-in state is set in the prefs, test-side. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val prefs = app.getSharedPreferences("licence", 0)

    @Before fun server() { LicenceServer.start(); LicenceServer.requests.clear() }

    /**
     * Waits up to 20 s of real time, idling the main looper every 20 ms so posted UI and callback
     * work runs. check throws IllegalStateException on timeout.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }
    private fun logged(line: String) = ShadowLog.getLogsForTag("Ixledor").any { it.msg == line }
    /**
     * Lists a view and all its descendants, depth-first, parent before children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun MainActivity.texts() = window.decorView.all().mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Clicks the first TextView whose text equals the string resource; throws
     * NoSuchElementException if none shows it.
     */
    private fun MainActivity.tap(id: Int) = window.decorView.all().first { (it as? TextView)?.text?.toString() == getString(id) }.performClick()

    @Test fun refreshReleaseAndSignOutFromTheScreen() {
        prefs.edit().putString("token", "t").putString("device", "d1").commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is built from the intent the activity started, so it is the instance the
        // screen launched.
        val service = Robolectric.buildService(LinkService::class.java, shadowOf(app).nextStartedService).create().get()
        a.tap(R.string.licence_refresh)
        // The refresh sends POST /devices/challenge, and the refusal shows the session error text
        // and stores its code in lastError.
        until { a.getString(R.string.err_session) in a.texts() }
        assertEquals("auth.session_invalid", app.licence.lastError)
        assertTrue("POST /devices/challenge" in LicenceServer.requests)
        // A refused release forgets nothing.
        a.tap(R.string.release_seat)
        // Releasing asks for confirmation first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting also for busy to clear ensures the refused release has been fully handled before
        // deviceId is read.
        until { "POST /devices/d1/release" in LicenceServer.requests && !app.licence.busy }
        assertEquals("d1", app.licence.deviceId)
        // The gate holds after every refusal.
        assertFalse(app.licence.allowed())
        assertTrue(service.gated)
        // The link notification shows the licence text while the gate holds.
        assertEquals(app.getString(R.string.notif_licence), shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(LinkService.NOTIF_LINK)).contentText)
        // Signing out goes through even though the server refuses it.
        a.tap(R.string.signout)
        until { a.getString(R.string.signed_out_note) in a.texts() }
        assertTrue("POST /auth/logout" in LicenceServer.requests)
        assertFalse(app.licence.signedIn)
    }

    @Test fun audioReportAndUpdateCheckRefusedQuietly() {
        prefs.edit().putString("token", "t").commit()
        fun methods(vararg name: String) = JSONObject().put("methods", JSONArray(name.map { JSONObject().put("name", it).put("ok", true) }))
        // A lone "live-call" method gives nothing to report, so only the second call sends POST
        // /audio/reports.
        app.licence.reportAudio(methods("live-call"), null) // nothing tried: nothing to report
        app.licence.reportAudio(methods("inject:voice", "capture:mic"), 0)
        until { "POST /audio/reports" in LicenceServer.requests && logged("licence: auth.session_invalid (401)") }
        assertEquals(1, LicenceServer.requests.count { it == "POST /audio/reports" })
        // The refusal of the report is written to the log only, not to lastError.
        assertNull(app.licence.lastError) // background: logged only

        // checkUpdate throws the server's ApiException with its code after GET /constants and GET
        // /releases/android/latest.
        val e = runCatching { app.licence.checkUpdate() }.exceptionOrNull() as ApiException
        assertEquals("auth.session_invalid", e.code)
        assertTrue(listOf("GET /constants", "GET /releases/android/latest").all { it in LicenceServer.requests })
        assertNull(app.licence.update)
        assertFalse(prefs.contains("update.checked")) // unstamped: the next tick tries again
    }

    @Test fun ringRelayBehindTheGateIsRefusedAndLogged() {
        // The central's public key is registered as paired and also stored, base64, as the push
        // central for device d1.
        val central = P256.encode(P256.generate().public)
        app.keys.addCentral(central, "iPhone")
        prefs.edit().putString("device", "d1").putString("push.central", Base64.getEncoder().encodeToString(central)).commit()
        val call = CallInfo("c1", "+15550100", null, "ringing", "in", null, null, null, false)
        // Before the gate is passed, ring sends nothing: after 300 ms no ring request was
        // recorded.
        app.licence.ring(call, null)
        Thread.sleep(300)
        assertFalse("POST /devices/d1/ring" in LicenceServer.requests)
        // Past the gate with a certificate from a key the test makes: the same call rings now.
        pastTheGate()
        app.licence.ring(call, null)
        // Past the gate, the ring is sent and the server's refusal is logged with the call id.
        until { logged("ring relay for c1: auth.session_invalid") }
        assertTrue("POST /devices/d1/ring" in LicenceServer.requests)
    }

    private fun pastTheGate() {
        pastTheLicenceGate(app, "d1")
        assertTrue(app.licence.allowed())
    }
}
