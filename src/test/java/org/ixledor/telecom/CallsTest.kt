/*
 * Tests calls end to end with Device and Telecom installed and the hub's background started. A
 * TestCentral connects to the hub, and TestConnectionService rings in a call or a dial places one.
 * The central sends call.* messages carrying the call's cid and waits for the call.state events
 * that follow. The state helper consumes one state and discards its repeats, so the next wait sees
 * only new events. The last test reads DebugReceiver's loopback_handover report, which shows the
 * calls seen by centrals A and B at three points.
 */
package org.ixledor.telecom

import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import org.ixledor.TestCentral
import org.ixledor.TetherApp
import org.ixledor.debug
import org.ixledor.stubs.Device
import org.ixledor.stubs.Telecom
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Calls on the test line through the telecom stand-in, TetherInCallService, CallRegistry and the hub. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    @Before fun setUp() { Device.install(); Telecom.install(app); app.hub.startBackground() }
    /**
     * Ends any call still up, then idles the main looper so its callbacks run before the next
     * test.
     */
    @After fun tearDown() { TestConnectionService.endCurrent(); shadowOf(Looper.getMainLooper()).idle() }

    /** Waits for call.state [s], lets its repeats land and drops them; returns the cid. */
    private fun TestCentral.state(s: String): String {
        val cid = await("call.state", where = { it.b.getString("state") == s }).b.getString("cid")
        // Removing every call.state from the inbox stops a stale event from satisfying a later
        // state("active").
        drain(100); inbox.removeAll { it.t == "call.state" }
        return cid
    }
    /**
     * put returns the same JSONObject, so the cid is added to the body that is sent.
     */
    private fun TestCentral.act(t: String, cid: String, b: JSONObject = JSONObject()) = send(t, b.put("cid", cid))

    @Test fun ringingCallIsAnsweredHeldGivenDigitsAndEnded() {
        val a = TestCentral(app).connect()
        TestConnectionService.ringIn(app, "5550123")
        val cid = a.state("ringing")
        a.act("call.answer", cid); a.state("active")
        a.act("call.dtmf", cid, JSONObject().put("d", "5"))
        a.act("call.hold", cid, JSONObject().put("on", true)); a.state("holding")
        // DTMF on the test line is only logged, so the digit is checked in the log under
        // CallRegistry.TAG.
        assertTrue(ShadowLog.getLogsForTag(CallRegistry.TAG).any { it.msg == "fake line DTMF 5" })
        a.act("call.hold", cid, JSONObject().put("on", false)); a.state("active")
        a.act("call.end", cid); a.state("ended")
        assertTrue(CallRegistry.list().isEmpty())
    }

    @Test fun ringingCallIsRejected() {
        val a = TestCentral(app).connect()
        TestConnectionService.ringIn(app, "5550123")
        a.act("call.reject", a.state("ringing")); a.state("ended")
        assertEquals(null, TestConnectionService.current)
    }

    @Test fun dialPlacesTheCleanedNumberAndAnswers() {
        val a = TestCentral(app).connect()
        // The third argument is a request id that the matching call.dialed echoes, and await
        // matches on it.
        a.send("call.dial", JSONObject().put("num", "(555) 010-0123"), 7)
        assertTrue(a.await("call.dialed", 7).b.getBoolean("ok"))
        val tm = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The number is reduced to its digits: "(555) 010-0123" becomes 5550100123; "call me"
        // keeps none, so the dial fails with empty number.
        assertEquals(Uri.fromParts("tel", "5550100123", null), tm.lastOutgoingCall.address)
        a.send("call.dial", JSONObject().put("num", "call me"), 8)
        assertEquals("empty number", a.await("call.dialed", 8).b.getString("err"))
    }

    @Test fun takeMovesTheCallToTheOtherCentral() {
        val r = debug(app, "cmd" to "loopback_handover")
        val (answered, taken, ended) = r.split("; ")
        // The report splits on "; " into three snapshots. In each, saw checks that the central's
        // bracketed list has an entry with exactly this state, because the next character must be
        // ',' or ']': state:active therefore doesn't match state:active@Test A.
        fun saw(part: String, who: String, state: String) = Regex("$who=\\[[^\\]]*state:$state[,\\]]").containsMatchIn(part)
        assertTrue(r, saw(answered, "A", "active") && saw(answered, "B", "active@Test A"))
        assertTrue(r, saw(taken, "A", "active@Test B") && saw(taken, "B", "active"))
        assertTrue(r, saw(ended, "A", "ended") && saw(ended, "B", "ended"))
    }
}
