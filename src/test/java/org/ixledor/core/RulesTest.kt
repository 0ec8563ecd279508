/*
 * Checks the pure rules of core one table of cases at a time: G711 round trips, texting refusals
 * and scheduling, USSD syntax, number keys and paging, pairing code parsing, RingSeal, link
 * display rules and the GATT layout check. Nothing here touches Android or I/O; each assertion
 * pins a boundary by testing the values just inside and just outside it.
 */
package org.ixledor.core

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The pure rules of core: texts, USSD, sync helpers, pairing code, push seal, codec and link rules. */
class RulesTest {
    @Test fun g711RoundTripWithinMuLawError() {
        // 9325 samples in steps of 7 from -32635 end at -32635 + 9324 × 7 = 32633, covering nearly
        // the whole 16-bit range.
        val pcm = ShortArray(9325) { (-32635 + it * 7).toShort() }
        val back = G711.decode(G711.encode(pcm))
        for (i in pcm.indices) {
            val s = pcm[i].toInt()
            // half the quantisation step of the segment the sample falls in
            assertTrue("$s -> ${back[i]}", Math.abs(back[i] - s) <= (Math.abs(s) + 0x84) / 32)
        }
        assertEquals(0xFF.toByte(), G711.encode(shortArrayOf(0))[0])
        // Decoding 0x80, 0 and 0xFF gives 32124, -32124 and 0.
        assertArrayEquals(shortArrayOf(32124, -32124, 0), G711.decode(byteArrayOf(0x80.toByte(), 0, 0xFF.toByte())))
    }

    @Test fun textPlanNumberAndRefusal() {
        // Persian digits become ASCII digits and spaces and dashes are dropped; a leading plus is
        // kept.
        assertEquals("09123456789", TextPlan.number("۰۹۱۲ ۳۴۵-۶۷۸۹"))
        assertEquals("+15550100", TextPlan.number(" +1 (555) 0100 "))
        assertNull(TextPlan.number("12"))
        assertNull(TextPlan.number("12a45"))
        val now = 1_000L
        // Refusal reasons, one per case: a bad number, a blank or overlong body, a time that is
        // not after now ("past"), and a queue already at MAX_PENDING ("full"); one fewer pending
        // is accepted.
        assertEquals("number", TextPlan.refusal("x", "hi", now + 1, now, 0))
        assertEquals("body", TextPlan.refusal("+15550100", "  ", now + 1, now, 0))
        assertEquals("body", TextPlan.refusal("+15550100", "a".repeat(TextPlan.BODY_MAX + 1), now + 1, now, 0))
        assertEquals("past", TextPlan.refusal("+15550100", "hi", now, now, 0))
        assertEquals("full", TextPlan.refusal("+15550100", "hi", now + 1, now, TextPlan.MAX_PENDING))
        assertNull(TextPlan.refusal("+15550100", "hi", now + 1, now, TextPlan.MAX_PENDING - 1))
    }

    @Test fun textPlanDueNextAndReplies() {
        // now is taken as 10 × LATE_MS so that subtracting LATE_MS stays positive.
        val now = 10 * TextPlan.LATE_MS
        val onTime = ScheduledText(1, "1", "b", now - TextPlan.LATE_MS)
        val late = ScheduledText(2, "1", "b", now - TextPlan.LATE_MS - 1)
        val sending = ScheduledText(3, "1", "b", now - 1, state = TextPlan.SENDING)
        val later = ScheduledText(4, "1", "b", now + 5)
        // A text exactly LATE_MS overdue is still sent while one a millisecond older is missed;
        // texts already SENDING and texts not yet due fall in neither list.
        val (send, missed) = TextPlan.due(listOf(onTime, late, sending, later), now)
        assertEquals(listOf(onTime), send); assertEquals(listOf(late), missed)
        // next ignores a SENDING text and gives null when nothing else is left.
        assertEquals(now + 5, TextPlan.next(listOf(sending, later)))
        assertNull(TextPlan.next(listOf(sending)))

        val n = "+989123456789"
        // Replies are allowed up to exactly REPLY_FRESH_MS after the incoming text and when the
        // last reply is at least REPLY_GAP_MS old; both ends are inclusive.
        assertTrue(TextPlan.replies(n, now, now + TextPlan.REPLY_FRESH_MS, null))
        assertFalse(TextPlan.replies("+912345678", now, now, null))
        assertFalse(TextPlan.replies(n, now, now + TextPlan.REPLY_FRESH_MS + 1, null))
        assertFalse(TextPlan.replies(n, now, now, now - TextPlan.REPLY_GAP_MS + 1))
        assertTrue(TextPlan.replies(n, now, now, now - TextPlan.REPLY_GAP_MS))
    }

    @Test fun ussdCodes() {
        assertTrue(Ussd.valid("*1#"))
        assertTrue(Ussd.valid("*140*11#"))
        // 38 characters between the marks is accepted, and 39 is refused in the loop below.
        assertTrue(Ussd.valid("#" + "1".repeat(38) + "#"))
        for (bad in listOf("*1", "1#", "* 1#", "#" + "1".repeat(39) + "#")) assertFalse(bad, Ussd.valid(bad))
    }

    @Test fun numberKeyIdRangesAndPaginate() {
        assertEquals("912345678", numberKey("+98 912 345 678"))
        // The international form and the Persian-digit local form of the same number give the same
        // key.
        assertEquals(numberKey("+98 912 345 678"), numberKey("۰۹۱۲۳۴۵۶۷۸"))
        assertEquals("123", numberKey("(١٢٣)"))
        // Ids are sorted and deduplicated, then consecutive runs are merged, so 3, 4 and 5 become
        // [3,5] and the two 9s become [9,9].
        assertEquals("[[3,5],[9,9],[11,12]]", idRanges(listOf(5, 3, 4, 9, 9, 12, 11)).toString())
        // With a limit of 10 and each item weighing its own value, 4 + 5 = 9 fits, adding 3 would
        // make 12 so 3 starts a new page, and 3 + 12 = 15 pushes 12 onto its own page; an empty
        // input still gives one empty page.
        assertEquals(listOf(listOf(4, 5), listOf(3), listOf(12)), paginate(listOf(4, 5, 3, 12), 10) { it })
        assertEquals(listOf(emptyList<Int>()), paginate(emptyList<Int>(), 10) { it })
    }

    @Test fun pairingCodeRoundTripAndRefusals() {
        val key = P256.encode(P256.generate().public)
        val code = PairingCode(key, ByteArray(16) { 7 }, "Pixel.home")
        // parse trims surrounding whitespace.
        val back = PairingCode.parse("  " + code.encode() + "\n")!!
        assertArrayEquals(key, back.peripheralKey); assertArrayEquals(code.token, back.token)
        assertEquals("Pixel.home", back.deviceName)
        val (k, t, n) = code.encode().removePrefix(PairingCode.PREFIX).split(".")
        // Refused: a wrong prefix, a missing part, a 15-byte token, a 64-byte key and a name of
        // "*".
        assertNull(PairingCode.parse("tether2:$k.$t.$n"))
        assertNull(PairingCode.parse("${PairingCode.PREFIX}$k.$t"))
        assertNull(PairingCode.parse("${PairingCode.PREFIX}$k.${Bytes.b64url(ByteArray(15))}.$n"))
        assertNull(PairingCode.parse("${PairingCode.PREFIX}${Bytes.b64url(key.copyOf(64))}.$t.$n"))
        assertNull(PairingCode.parse("${PairingCode.PREFIX}$k.$t.*"))
    }

    @Test fun ringSealBothSidesOneKeyAndFailsClosed() {
        val a = P256.generate(); val b = P256.generate()
        val key = RingSeal.key(a.private, P256.encode(b.public))
        assertArrayEquals(key, RingSeal.key(b.private, P256.encode(a.public)))
        val sealed = RingSeal.seal(key, "ring".toByteArray())
        assertEquals("ring", String(RingSeal.open(key, sealed)))
        // Changing a single byte of the sealed text makes open fail its tag check.
        val bytes = java.util.Base64.getDecoder().decode(sealed).also { it[14] = (it[14] + 1).toByte() }
        try { RingSeal.open(key, java.util.Base64.getEncoder().encodeToString(bytes)); fail() } catch (_: AEADBadTagException) {}
        val other = RingSeal.key(a.private, P256.encode(P256.generate().public))
        try { RingSeal.open(other, sealed); fail() } catch (_: AEADBadTagException) {}
        // Sealing the same text twice gives different output.
        assertNotEquals(sealed, RingSeal.seal(key, "ring".toByteArray()))
    }

    @Test fun linkPolicyRulesAndSecurity() {
        // OFFLINE is shown while gated, while offline, or when unpaired; otherwise the link reads
        // LINKED when up and LINKING when not.
        assertEquals(LinkPolicy.Shown.OFFLINE, LinkPolicy.shown(up = true, offline = false, gated = true, paired = true))
        assertEquals(LinkPolicy.Shown.OFFLINE, LinkPolicy.shown(up = false, offline = true, gated = false, paired = true))
        assertEquals(LinkPolicy.Shown.OFFLINE, LinkPolicy.shown(up = false, offline = false, gated = false, paired = false))
        assertEquals(LinkPolicy.Shown.LINKED, LinkPolicy.shown(up = true, offline = false, gated = false, paired = true))
        assertEquals(LinkPolicy.Shown.LINKING, LinkPolicy.shown(up = false, offline = false, gated = false, paired = true))
        assertTrue(LinkPolicy.pulseLeLink(true, false, false))
        assertFalse(LinkPolicy.pulseLeLink(true, true, false))
        assertFalse(LinkPolicy.pulseLeLink(true, false, true))
        assertTrue(LinkPolicy.gattPipeEnds(wasOnLe = true, le = true, up = false))
        assertFalse(LinkPolicy.gattPipeEnds(wasOnLe = true, le = false, up = false))
        assertFalse(LinkPolicy.gattPipeEnds(wasOnLe = false, le = false, up = true))

        assertTrue(LinkRules.allowedWhilePending(T.PAIR_CONFIRM))
        assertFalse(LinkRules.allowedWhilePending(T.SYNC))
        assertEquals("Home", LinkRules.gatewayName("  Home "))
        for (bad in listOf(" ", "a".repeat(61), "a\nb")) assertNull(LinkRules.gatewayName(bad))

        // the service BlePeripheral builds: PSM read, RX write, TX and WAKE read with a read/write CCCD
        val built = listOf("CF3E6CDD-1225-4C97-B0B0-29FBA5D54CE8" to listOf(1), "20A3D0EE-DF35-493C-A93D-8D90F513DC00" to listOf(16),
            "4580481E-CB05-439F-A038-840FDB949F05" to listOf(1, 17), "5CBCA5F4-36FE-4780-AA70-F86969E21F9F" to listOf(1, 17))
        // Lowercased UUIDs pass, so the check ignores case.
        assertEquals("ok", LinkSecurity.check(built.map { it.first.lowercase() to it.second }))
        // Changing the RX properties from 16 to 17 gets a message naming that characteristic.
        assertTrue(LinkSecurity.check(built.mapIndexed { i, c -> if (i == 1) c.first to listOf(17) else c }).contains("20a3d0ee"))
        assertTrue(LinkSecurity.check(built.drop(3)).contains("missing"))
        // A missing characteristic and an extra service are reported as "missing" and
        // "unexpected".
        assertTrue(LinkSecurity.check(built + ("0000180f-0000-1000-8000-00805f9b34fb" to listOf(1))).contains("unexpected"))
    }
}
