/*
 * Drives the phone's data jobs end to end. Each test seeds the app's stores (sms, callLog,
 * contacts, lists) directly, connects one or more TestCentral clients, sends typed JSON requests,
 * and awaits typed replies from each central's inbox. A request may carry a numeric id, and
 * awaiting with that id keeps replies apart when one test issues several requests of the same
 * type. Device.install runs before every test. Tests that expect pushes to other centrals, such as
 * sms.new, sms.read or sms.deleted, first start the hub's background work. sim() makes one
 * subscription visible for USSD and status.
 */
package org.ixledor.data

import android.content.Intent
import android.provider.BlockedNumberContract
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.ixledor.TestCentral
import org.ixledor.TetherApp
import org.ixledor.core.Phone
import org.ixledor.stubs.Device
import org.ixledor.stubs.Radio
import org.ixledor.stubs.UssdAnswer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The phone's data as a central reaches it through Hub: sync, texts, calls, contacts, lists, USSD, pairing. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    /**
     * The application is cast to TetherApp so the tests can reach its stores, hub, keys and
     * licence directly.
     */
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    @Before fun setUp() = Device.install()

    /**
     * Each call opens a new connected central, so a test that needs two centrals calls it twice,
     * and the status reply counts them.
     */
    private fun central() = TestCentral(app).connect()
    /**
     * Values go through JSONObject.put(String, Object), so Int, Long, Boolean, String and
     * JSONArray keep their JSON types.
     */
    private fun json(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    /**
     * Reads a JSONArray of numbers as List<Long> so it compares equal to ids from the stores; an
     * empty array gives an empty list.
     */
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getLong(it) }
    private val tm get() = app.getSystemService(TelephonyManager::class.java)
    /**
     * The telephony manager answers for subscription id sub with itself, and the subscription
     * manager lists exactly one active subscription with that id.
     */
    private fun sim(sub: Int) {
        shadowOf(tm).setTelephonyManagerForSubscriptionId(sub, tm)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(sub).setDisplayName("Work").buildSubscriptionInfo())
    }

    @Test fun syncSendsPagesIdRangesListsAndUnread() {
        // 14 unread texts of weight 1020: 11 fit a 12000 page. Text 5 and call 2 are gone; 1..10 are read.
        repeat(14) { app.sms.insertTest("+15550101", "x".repeat(300), 1) }
        // Removing id 5 splits the surviving texts into two id ranges, [1,4] and [6,14], in
        // sync.ids.
        app.sms.delete(listOf(5L), null)
        // With 1..10 read, the unread ids checked at the end are 11..14.
        app.sms.markRead(-1, 10)
        repeat(3) { app.callLog.insertTest("+15550102") }
        // Deleting call 2 leaves two calls, reported as the single-id ranges [1,1] and [3,3].
        app.callLog.delete(listOf(2L))
        app.contacts.add("Ann", listOf(Phone("+15550103", "mobile")), listOf("ann@example.com"))
        app.lists.setBlocked("+15550109", true)

        val c = central()
        // Cursors of 0 for sms and calls and an empty contacts version ask for everything. The
        // test then picks each answer out by type.
        c.send("sync", json("sms" to 0, "calls" to 0, "contacts" to ""), 1)
        val p1 = c.await("sms.batch").b; val p2 = c.await("sms.batch").b
        // 13 texts remain. 11 × 1020 = 11220 fits the 12000 page and 12 × 1020 = 12240 does not,
        // so page one has 11 items with more=true and page two has the last 2 with more=false.
        assertEquals(listOf(11, true, 2, false), listOf(p1.getJSONArray("items").length(), p1.getBoolean("more"),
            p2.getJSONArray("items").length(), p2.getBoolean("more")))
        // Pages start from the lowest surviving id.
        assertEquals(1L, p1.getJSONArray("items").getJSONObject(0).getLong("id"))
        assertEquals(2, c.await("calls.batch").b.getJSONArray("items").length())
        val cb = c.await("contacts.batch").b
        val ann = cb.getJSONArray("items").getJSONObject(0)
        // A first sync sends the whole contact list: full is true and version equals the store's
        // current version.
        assertEquals(listOf("Ann", "+15550103", "ann@example.com", app.contacts.version(), true),
            listOf(ann.getString("name"), ann.getJSONArray("phones").getJSONObject(0).getString("n"),
                ann.getJSONArray("emails").getString(0), cb.getString("version"), cb.getBoolean("full")))
        val idSets = c.await("sync.ids").b
        // Each pair is an inclusive [first,last] run of ids that still exist.
        assertEquals("[[1,4],[6,14]]", idSets.getJSONArray("sms").toString())
        assertEquals("[[1,1],[3,3]]", idSets.getJSONArray("calls").toString())
        val lists = c.await("lists").b
        assertEquals("+15550109", lists.getJSONArray("blocked").getString(0))
        assertTrue(lists.getBoolean("system"))
        assertEquals(listOf(11L, 12L, 13L, 14L), ids(c.await("sms.unread").b.getJSONArray("ids")))

        // Up to date: nothing new, and contacts are not sent again for the same version.
        c.send("sync", json("sms" to 14, "calls" to 3, "contacts" to app.contacts.version()), 2)
        // Cursors at the latest ids (14 texts, 3 calls) still produce an sms.batch, with zero
        // items.
        assertEquals(0, c.await("sms.batch").b.getJSONArray("items").length())
        // Waiting for sms.unread lets this sync's replies arrive before checking that no
        // contacts.batch came.
        c.await("sms.unread")
        assertFalse(c.inbox.any { it.t == "contacts.batch" })
    }

    @Test fun textsSendReadAndDelete() {
        val t1 = app.sms.insertTest("+15550105", "one", 1)
        val t2 = app.sms.insertTest("+15550105", "two", 1)
        // Both texts come from the same address. The thread id is read from the row of t1 and used
        // later for read and delete by thread.
        val thread = app.sms.query("_id = ?", arrayOf("$t1"), "_id ASC", 1).single().thread
        // Background work lets the changes a makes reach the second central b.
        app.hub.startBackground()
        val a = central(); val b = central()

        a.send("sms.send", json("to" to "+15550104", "body" to "hello"), 7)
        val r = a.await("sms.result", 7).b
        assertEquals(listOf(true, "sent"), listOf(r.getBoolean("ok"), r.getString("state")))
        val item = a.await("sms.new").b.getJSONObject("item")
        // The sent text appears as sms.new with box 2, the Telephony sent box.
        assertEquals(listOf("+15550104", "hello", 2), listOf(item.getString("addr"), item.getString("body"), item.getInt("box")))
        // An empty body is refused with an error instead of being sent.
        a.send("sms.send", json("to" to "+15550104", "body" to ""), 8)
        assertEquals("empty message", a.await("sms.result", 8).b.getString("err"))

        // Sent without an id. b learns of it through an sms.read push, and only texts up to t1
        // become read, leaving t2 unread.
        a.send("sms.read", json("thread" to thread, "upTo" to t1))
        assertEquals(thread, b.await("sms.read").b.getLong("thread"))
        assertEquals(listOf(t2), app.sms.unreadIds())

        // Deleting by ids answers a under request id 9 and also pushes sms.deleted to b.
        a.send("sms.delete", json("ids" to JSONArray().put(t2)), 9)
        assertEquals(listOf(t2), ids(a.await("sms.deleted", 9).b.getJSONArray("ids")))
        b.await("sms.deleted")
        // Deleting by thread reports only ids still in the thread, which is t1 alone because t2 is
        // already gone.
        a.send("sms.delete", json("thread" to thread), 10)
        assertEquals(listOf(t1), ids(a.await("sms.deleted", 10).b.getJSONArray("ids")))
        assertTrue(app.sms.idsIn(thread).isEmpty())
    }

    @Test fun incomingTextReachesCentralUnlessBlocked() {
        app.hub.startBackground()
        val c = central()
        // The block is reported as kept in the system store, and the platform's blocked-number
        // check matches the number even when written with spaces.
        c.send("lists.set", json("what" to "block", "num" to "+15550106", "on" to true), 3)
        assertEquals("system", c.await("lists", 3).b.getString("where"))
        assertTrue(BlockedNumberContract.isBlocked(app, "+1 555 0106"))
        // Muting takes a thread id, and the reply lists the muted threads.
        c.send("lists.set", json("what" to "mute", "thread" to 42, "on" to true), 4)
        assertEquals(listOf(42L), ids(c.await("lists", 4).b.getJSONArray("muted")))

        // Both texts arrive, but the first sms.new is for the second sender, so the blocked
        // number's text is not pushed.
        Radio.receive(app, "+15550106", "spam")
        Radio.receive(app, "+15550107", "hi")
        assertEquals("+15550107", c.await("sms.new").b.getJSONObject("item").getString("addr"))
    }

    @Test fun callsDeleteAndContactWrites() {
        val k1 = app.callLog.insertTest("+15550108")
        val k2 = app.callLog.insertTest("+15550108")
        val c = central()
        // Deleting k1 leaves only k2 in the call log.
        c.send("calls.delete", json("ids" to JSONArray().put(k1)), 1)
        assertTrue(c.await("calls.deleted", 1).b.getBoolean("ok"))
        assertEquals(listOf(k2), app.callLog.allIds())

        c.send("contact.add", json("name" to "Bob", "phones" to JSONArray().put(json("n" to "+15550110", "type" to "mobile")),
            "emails" to JSONArray().put("bob@example.com")), 2)
        // contact.add answers with the new contact's id, which the following update and star
        // requests use.
        val id = c.await("contact.result", 2).b.getLong("id")
        // The update replaces the name, phones and emails together, so the empty emails array
        // clears Bob's email.
        c.send("contact.update", json("id" to id, "name" to "Robert",
            "phones" to JSONArray().put(json("n" to "+15550111", "type" to "work")), "emails" to JSONArray()), 3)
        assertTrue(c.await("contact.result", 3).b.getBoolean("ok"))
        val bob = app.contacts.all(false).single()
        assertEquals(listOf("Robert", listOf(Phone("+15550111", "work")), emptyList<String>()), listOf(bob.name, bob.phones, bob.emails))
        // With one contact in the store, id + 1 names none, and the update is refused with an
        // error.
        c.send("contact.update", json("id" to id + 1, "name" to "Nobody"), 4)
        assertEquals("no such contact", c.await("contact.result", 4).b.getString("err"))

        c.send("contact.star", json("id" to id, "on" to true), 5)
        assertTrue(c.await("contact.result", 5).b.getBoolean("ok"))
        assertTrue(app.contacts.isStarred(id))
    }

    @Test fun ussdRefusesInvalidCodeAndUnknownSim() {
        val c = central()
        // "12" is refused as an invalid code before any SIM is checked.
        c.send("ussd.run", json("code" to "12"), 1)
        assertEquals("invalid", c.await("ussd.result", 1).b.getString("err"))
        // No subscription 9 is active, so the run fails with "sim".
        c.send("ussd.run", json("code" to "*100#", "sub" to 9), 2)
        assertEquals("sim", c.await("ussd.result", 2).b.getString("err"))
    }

    @Test @Config(shadows = [UssdAnswer::class]) fun ussdAnsweredOnceWithNetworkText() {
        // Subscription 3 must be active for the run below to reach the shadowed radio.
        sim(3)
        val c = central()
        c.send("ussd.run", json("code" to "*100#", "sub" to 3), 1)
        val r = c.await("ussd.result", 1).b
        // The reply carries the network's text and echoes the subscription it ran on.
        assertEquals(listOf(true, "Network received *100#", 3), listOf(r.getBoolean("ok"), r.getString("text"), r.getInt("sub")))
        // A failure callback after the answer must not produce a second ussd.result. The drain
        // collects whatever arrives in 300 ms.
        UssdAnswer.last!!.onReceiveUssdResponseFailed(tm, "*100#", -1)   // a late answer from the radio
        c.drain(300)
        assertFalse(c.inbox.any { it.t == "ussd.result" })
    }

    @Test fun statusToEveryCentralAndPushToken() {
        sim(3)
        // A sticky battery broadcast with level 45 of scale 50 makes the status report 45 × 100 /
        // 50 = 90 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50))
        val a = central()
        assertEquals(1, a.await("status").b.getJSONArray("clients").length())
        val s = central().await("status").b
        // The second central's status names the device, the 90 percent battery, the one SIM (sub
        // 3), and includes a helper entry.
        assertEquals(listOf(app.keys.deviceName(), 90, 3, true), listOf(s.getString("device"), s.getInt("battery"),
            s.getJSONArray("sims").getJSONObject(0).getInt("sub"), s.has("helper")))
        val clients = s.getJSONArray("clients")
        // Clients are listed in connection order, and self is true only for the central receiving
        // the status.
        assertEquals(listOf(false, true), (0..1).map { clients.getJSONObject(it).getBoolean("self") })
        // A new connection sends a fresh status to the central already connected, now listing two
        // clients.
        assertEquals(2, a.await("status").b.getJSONArray("clients").length())
        // Sent without an id. The drain gives the hub time to store the token and environment in
        // the licence prefs.
        a.send("push.token", json("token" to "t1", "environment" to "sandbox"))
        a.drain(200)
        val p = app.getSharedPreferences("licence", 0)
        assertEquals(listOf("t1", "sandbox"), listOf(p.getString("push.token", null), p.getString("push.environment", null)))
    }

    @Test fun pairConfirmGatewayNameAndUnpair() {
        // A central opened in "pairing" mode starts with no paired centrals recorded.
        val c = TestCentral(app, "pairing").connect()
        assertTrue(app.keys.centrals().isEmpty())
        c.send("pair.confirm", id = 1)
        assertTrue(c.await("pair.confirm", 1).b.getBoolean("ok"))
        // After confirming, the phone also sends call.list to the newly paired central.
        c.await("call.list")
        assertEquals(1, app.keys.centrals().size)
        // The name is stored trimmed of surrounding spaces.
        c.send("gateway.name", json("name" to " Desk phone "))
        assertEquals("Desk phone", app.keys.gatewayName())
        // Unpairing forgets the central and closes its connection.
        c.send("unpair")
        assertTrue(app.keys.centrals().isEmpty() && c.closed)
    }
}
