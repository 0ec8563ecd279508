/*
 * Drives the app's Forwarder against a local BotApiServer that knows one bot token and one chat.
 * Each test turns forwarding on with the own route, offers texts to take, and sends them with
 * drain or send. It then checks what the server received, the forwarder's error code and how many
 * texts still wait. Forwarded messages read as the sender, a newline, then the body. The last test
 * shows that onSms and test do nothing but report plus_required without Plus, and that the forward
 * screen then shows only its title and the ended notice.
 */
package org.ixledor.plus

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.Sms
import org.ixledor.stubs.BotApiServer
import org.ixledor.ui.PlusForwardActivity
import org.junit.After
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

/**
 * Plus can't be entered from a test: it is read from a certificate signed by the licence
 * server's pinned key. So the sending path is driven from behind the gate through the members
 * onSms, flush and test call once Plus is granted (take, drain, send).
 */
@RunWith(RobolectricTestRunner::class)
class ForwarderTest {
    private lateinit var app: TetherApp
    private lateinit var fwd: Forwarder
    private lateinit var api: BotApiServer

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication() as TetherApp
        // The server must exist before setOwn points the forwarder at it; tearDown closes
        // whichever server is current at the end, since the offline test replaces it.
        api = server()
        fwd = app.forward
        fwd.on = true
        fwd.route = "own"
        fwd.setOwn(TOKEN, CHAT)
    }

    @After fun tearDown() = api.close()

    private fun server() = BotApiServer().apply { bot(TOKEN, CHAT) }

    /**
     * Box 1 is taken as a received text; box 2, used below, is refused as one of the phone's own
     * sent texts.
     */
    private fun sms(body: String, box: Int = 1) = Sms(7, 3, "+989121234567", body, 0, box, false, null)

    @Test fun arrivedTextReachesOwnBot() {
        // take returns whether the text was queued; its second argument true, as in the next test,
        // marks a blocked sender.
        assertTrue(fwd.take(sms("Hello there"), false))
        fwd.drain()
        assertEquals(listOf(CHAT to "+989121234567\nHello there"), api.messages)
        assertNull(fwd.error)
        assertEquals(0, fwd.waiting)
    }

    @Test fun rulesOfWhatIsForwarded() {
        assertFalse(fwd.take(sms("Hi from a blocked number"), true))
        assertFalse(fwd.take(sms("My own sent text", box = 2), false))
        // In codes mode a text with Persian digits counts as a code, while one holding a phone
        // number and a lone digit does not.
        fwd.mode = "codes"
        assertTrue(fwd.take(sms("Your code: ۴۸۲۱۳"), false))
        assertFalse(fwd.take(sms("Call me on 09121234567 at 5"), false))
        // With forwarding off even a code is refused, so drain sends only the one text accepted in
        // codes mode.
        fwd.on = false
        assertFalse(fwd.take(sms("Code 5521"), false))
        fwd.drain()
        assertEquals(listOf("+989121234567\nYour code: ۴۸۲۱۳"), api.messages.map { it.second })
    }

    @Test fun refusalsGiveTheirCodes() {
        // Each refusal's HTTP status comes back as http.<status> from send and stays in error;
        // empty credentials give forward.own_missing before any request, and the empty message
        // list confirms nothing went out.
        fwd.setOwn("4242:" + "x".repeat(35), CHAT)                       // no such bot
        assertEquals("http.404", fwd.send("t"))
        fwd.setOwn(TOKEN.substringBefore(':') + ":" + "y".repeat(35), CHAT) // wrong secret
        assertEquals("http.401", fwd.send("t"))
        fwd.setOwn(TOKEN, "-100777")                                       // unknown chat
        assertEquals("http.400", fwd.send("t"))
        assertEquals("http.400", fwd.error)
        fwd.setOwn("", "")
        assertEquals("forward.own_missing", fwd.send("t"))
        assertTrue(api.messages.isEmpty())
    }

    @Test fun offlineTextWaitsAndGoesOnFlush() {
        // With the server closed, drain fails with network.offline and keeps both texts queued.
        api.close() // the bot API can't be reached
        fwd.take(sms("Hello"), false)
        fwd.take(sms("Again"), false)
        fwd.drain()
        assertEquals("network.offline", fwd.error)
        // A new Forwarder sees both texts, so the queue is stored rather than held only in this
        // instance.
        assertEquals(2, Forwarder(app).waiting) // kept across a restart
        api = server()
        fwd.drain()
        // The texts arrive in the order they were taken.
        assertEquals(listOf("Hello", "Again"), api.messages.map { it.second.substringAfter('\n') })
        assertEquals(0, fwd.waiting)
        assertNull(fwd.error)
    }

    @Test fun withoutPlusNothingGoesAndScreenShowsEnded() {
        fwd.onSms(sms("Hello"), false)
        assertEquals(0, fwd.waiting)
        var err: String? = null
        fwd.test("t") { err = it }
        assertEquals("forward.plus_required", err)
        val screen = Robolectric.buildActivity(PlusForwardActivity::class.java).setup().get()
        assertEquals(listOf(screen.getString(R.string.fwd_title), screen.getString(R.string.plus_texts_ended)),
            texts(screen.findViewById(android.R.id.content)))
        assertTrue(api.messages.isEmpty())
    }

    /**
     * Collects the text of every TextView under v, depth-first in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        const val TOKEN = "123456789:AAHk-secret_secret_secret_secret_xyz"
        const val CHAT = "55501234"
    }
}
