/*
 * Plays CentralHandshake against PeripheralHandshake, passing every record through wire so that
 * framing is exercised at each step. Pairing runs hello, ack, finish and the peripheral's answer;
 * then the two SecureSessions carry sealed messages both ways. A refusal comes back as a record of
 * kind 3 whose body is a single reason byte, and the central turns it into a HandshakeException.
 * The last two tests cover RecordReader reframing and SecureSession's ordering and integrity rules
 * on their own.
 */
package org.ixledor.core

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

/** The tether/1 handshake and record layer, played over encoded records the way Connection reads them. */
class HandshakeTest {
    private val device = P256.generate()
    private val devicePub = P256.encode(device.public)
    private val central = P256.generate()
    private val centralPub = P256.encode(central.public)
    /**
     * Token bytes 0 to 15.
     */
    private val token = ByteArray(16) { it.toByte() }

    /** Encodes [r] and reads it back through a RecordReader, as it crosses the link. */
    private fun wire(r: Record): Record = RecordReader().apply { append(r.encoded()) }.next()!!

    private fun rejected(reply: Record, reason: Int) {
        assertEquals(3, reply.kind)
        assertArrayEquals(byteArrayOf(reason.toByte()), reply.body)
    }

    @Test fun pairingReachesSameKeysAndSasThenCarriesMessages() {
        val c = CentralHandshake(central, devicePub, token)
        val p = PeripheralHandshake(device.private)
        // The peripheral hears that no known key matches and gets the token only when asked about
        // the central's key, which puts it in pair mode.
        val ack = wire(p.receiveHello(wire(c.hello()), { false }, { k -> token.takeIf { k.contentEquals(centralPub) } }))
        assertEquals(Proto.MODE_PAIR, p.hello!!.mode)
        assertArrayEquals(centralPub, p.hello!!.staticKey)
        val (cs, finish) = c.receive(ack)
        val (ck, pk) = c.keys!! to p.keys!!
        // Both sides derive the same transcript hash and the same keys in each direction.
        assertArrayEquals(ck.th, pk.th); assertArrayEquals(ck.c2p, pk.c2p); assertArrayEquals(ck.p2c, pk.p2c)
        // The short code shown for comparison is the same when computed from either side's keys.
        assertEquals(Sas.code(ck, centralPub, devicePub), Sas.code(pk, centralPub, devicePub))
        val (ps, back) = p.receiveFinish(wire(finish))
        c.verifyFinish(cs, wire(back))

        // The ping carries id 7 on the control channel, and the pong built with id = m.id must
        // come back with re 7.
        val (ch, plain) = ps.open(wire(cs.seal(Proto.CH_CONTROL, Message("ping", JSONObject().put("ts", 1), 7).toJson())))
        val m = Message.parse(plain)
        assertEquals(Proto.CH_CONTROL, ch); assertEquals("ping", m.t); assertEquals(1, m.b.getInt("ts"))
        val reply = Message.parse(cs.open(wire(ps.seal(0, Message("pong", id = m.id).toJson()))).second)
        assertEquals(7, reply.re)
    }

    @Test fun resumeOfKnownKey() {
        val c = CentralHandshake(central, devicePub, null)
        val p = PeripheralHandshake(device.private)
        // Giving the central's key as known, with no token, selects resume mode.
        val ack = p.receiveHello(wire(c.hello()), centralPub, null)
        assertEquals(Proto.MODE_RESUME, p.hello!!.mode)
        val (cs, finish) = c.receive(wire(ack))
        c.verifyFinish(cs, wire(p.receiveFinish(wire(finish)).second))
    }

    @Test fun unknownKeyRefusedOnResume() {
        val c = CentralHandshake(central, devicePub, null)
        val reply = PeripheralHandshake(device.private).receiveHello(wire(c.hello()), P256.encode(P256.generate().public), token)
        rejected(reply, Reject.UNKNOWN_DEVICE)
        // The central raises the peripheral's reason unchanged.
        try { c.receive(wire(reply)); fail() } catch (e: HandshakeException) { assertEquals(Reject.UNKNOWN_DEVICE, e.reject) }
    }

    @Test fun pairingClosedRefused() {
        val p = PeripheralHandshake(device.private)
        rejected(p.receiveHello(wire(CentralHandshake(central, devicePub, token).hello()), null, null), Reject.PAIRING_CLOSED)
        // After a refused hello the peripheral holds no handshake state, so any finish record
        // throws.
        try { p.receiveFinish(Record(16, ByteArray(40))); fail() } catch (_: HandshakeException) {}
    }

    @Test fun malformedHelloAnsweredWithReject() {
        val good = CentralHandshake(central, devicePub, token).hello().body
        val p = PeripheralHandshake(device.private)
        // A hello one byte short and a hello whose first byte is 2 are both refused as
        // BAD_VERSION, and no keys get derived.
        rejected(p.receiveHello(Record(1, good.copyOf(good.size - 1)), null, token), Reject.BAD_VERSION)
        rejected(p.receiveHello(Record(1, good.copyOf().also { it[0] = 2 }), null, token), Reject.BAD_VERSION)
        assertNull(p.keys)
    }

    @Test fun recordReaderReframesSplitAndCoalescedAndRefusesZeroLength() {
        val a = Record(1, ByteArray(300) { it.toByte() }); val b = Record(16, byteArrayOf(9))
        val split = RecordReader()
        val bytes = a.encoded()
        // Fed one byte at a time, the reader yields nothing until the last byte arrives.
        for (i in 0 until bytes.size - 1) { split.append(bytes, i, 1); assertNull(split.next()) }
        split.append(bytes, bytes.size - 1, 1)
        assertEquals(a, split.next())
        // Two records arriving in a single append come back as two separate records, in order.
        val joined = RecordReader().apply { append(a.encoded() + b.encoded()) }
        assertEquals(listOf(a, b), joined.drain())
        // Input the test name calls zero-length throws FramingException instead of waiting for
        // more bytes.
        try { RecordReader().apply { append(byteArrayOf(0, 0, 1)) }.next(); fail() } catch (_: FramingException) {}
    }

    @Test fun secureSessionRefusesGapRepeatAndChangedByte() {
        val k1 = ByteArray(32) { 1 }; val k2 = ByteArray(32) { 2 }
        // The keys are swapped so that rx opens what tx seals.
        val tx = SecureSession(k1, k2); val rx = SecureSession(k2, k1)
        val r0 = tx.seal(0, byteArrayOf(10)); val r1 = tx.seal(1, byteArrayOf(11))
        // Opening r1 first is refused as a gap; rx still accepts r0 afterwards, so a refused
        // record does not advance its counter.
        try { rx.open(r1); fail("gap") } catch (_: SessionException) {}
        assertArrayEquals(byteArrayOf(10), rx.open(r0).second)
        try { rx.open(r0); fail("repeat") } catch (_: SessionException) {}
        // Bumping the last byte by one must fail, and the unchanged r1 still opens afterwards on
        // channel 1.
        val changed = r1.body.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        try { rx.open(Record(16, changed)); fail("changed") } catch (_: SessionException) {}
        assertEquals(1 to 11.toByte(), rx.open(r1).let { it.first to it.second[0] })
    }
}
