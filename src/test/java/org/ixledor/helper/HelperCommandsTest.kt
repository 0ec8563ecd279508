/*
 * Runs HelperMain commands as a separate process through stubs/bin/app_process, with
 * TETHER_DEVICE_DIR set to a temporary folder that JUnit makes fresh for each test. Files such as
 * call-down.pcm and call-up.pcm in that folder carry call audio in and out. helper() discards
 * stderr, reads all of stdout, and requires exit code 0, using the output as the failure message.
 * Each test then checks the command's printed lines or JSON and the files the helper wrote.
 */
package org.ixledor.helper

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The helper's commands as `app_process / org.ixledor.helper.HelperMain …` runs them on the device stand-in. */
class HelperCommandsTest {
    @get:Rule val dev = TemporaryFolder()

    private fun helper(vararg args: String): String {
        val p = ProcessBuilder(listOf("stubs/bin/app_process", "/", "org.ixledor.helper.HelperMain") + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["TETHER_DEVICE_DIR"] = dev.root.path }.start()
        // All output is read before waitFor, so a full stdout pipe cannot stall the child.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /**
     * Packs 16-bit samples little-endian: byte 2i is the low byte of s[i] and byte 2i+1 the high
     * byte. For example 0x1234 becomes 0x34, 0x12.
     */
    private fun pcm(s: ShortArray) = ByteArray(s.size * 2) { (s[it / 2].toInt() shr (it % 2 * 8)).toByte() }

    @Test
    fun probeAndSelftestReport() {
        // The stand-in platform does not let PSTN call audio be intercepted.
        assertFalse(JSONObject(helper("probe")).getBoolean("interceptable"))
        val st = JSONObject(helper("selftest"))
        // associate keeps insertion order, so the keys list below also checks the order of the
        // methods.
        val m = st.getJSONArray("methods").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { o -> o.getString("name") to o } } }
        assertEquals(listOf("capture:intercept", "capture:downlink", "capture:voicecall", "inject:intercept", "inject:incall"), m.keys.toList())
        assertTrue(m.getValue("capture:downlink").getBoolean("ok"))
        assertEquals("UnsupportedOperationException: PSTN Call audio not accessible", m.getValue("inject:intercept").getString("note"))
        assertEquals("incall", st.getString("chosen"))
    }

    @Test
    fun tonePlaysAndRecordWritesWhatItRead() {
        // the far end says a ramp of 300 samples, over and over
        val ramp = pcm(ShortArray(300) { (it * 100 - 15000).toShort() })
        File(dev.root, "call-down.pcm").writeBytes(ramp)
        val out = File(dev.root, "rec.pcm")
        assertTrue(helper("record", "downlink", "1", out.path).startsWith("recorded 1 s via downlink"))
        // One second at 16000 samples per second and 2 bytes per sample is 32000 bytes, filled by
        // repeating the 600-byte ramp from its start.
        assertArrayEquals(ByteArray(32000) { ramp[it % ramp.size] }, out.readBytes())

        assertEquals("routed to default output\n", helper("tone", "incall", "1"))
        // 50 frames of 320 samples make 16000 samples, or 1 s. Each frame's offset continues the
        // tone where the previous frame ended.
        val tone = (0 until 50).flatMap { pcm(CallAudio.tone(800.0, 16_000, 320, offset = it * 320)).toList() }
        assertEquals(tone, File(dev.root, "call-up.pcm").readBytes().toList())
    }

    @Test
    fun netSwitchesAndParamsReadBack() {
        // net prints a result line followed by the resulting state as JSON.
        val data = helper("net", "data", "on").lines()
        assertEquals("set data on: ok", data[0])
        assertTrue(JSONObject(data[1]).getBoolean("data"))
        val rat = helper("net", "rat", "0", "4G").lines()
        assertEquals("slot 0 → 4G: ok", rat[0])
        assertEquals("4G", JSONObject(rat[1]).getJSONArray("rat").getJSONObject(0).getString("mode"))
        val hotspot = helper("net", "hotspot", "on").lines()
        assertEquals("set hotspot on: ok", hotspot[0])
        assertTrue(JSONObject(hotspot[1]).getBoolean("hotspot"))
        assertFalse(JSONObject(helper("net", "hotspot", "off").lines()[1]).getBoolean("hotspot"))
        // param echoes the key and the value it read back in quotes.
        assertEquals("g_x -> 'g_x=7'\n", helper("param", "g_x=7"))
    }
}
