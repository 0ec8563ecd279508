/*
 * Runs the DeviceHost stub in a child JVM with this test's own java binary and class path, a
 * stubbed PATH, hosts file and security properties, types a script of commands into its standard
 * input and checks what it prints. The output is only read once the child closes it, so the script
 * has to end with quit. The four lines right after "ready" answer the first four commands in
 * order; the later checks search the whole output instead of relying on position.
 */
package org.ixledor

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The README's start (stubs/bin/device, less its build step) typed into as a person would. */
class DeviceHostTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun eachCommandPrintsItsResult() {
        val shot = File(tmp.root, "main.png")
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-Drobolectric.usePreinstrumentedJars=false", "-Djdk.net.hosts.file=" + File("stubs/hosts").absolutePath,
            "-Djava.security.properties=" + File("stubs/keystore.security").absolutePath,
            "-cp", System.getProperty("java.class.path"), "org.ixledor.stubs.DeviceHost")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply {
                environment()["PATH"] = File("stubs/bin").absolutePath + File.pathSeparator + System.getenv("PATH")
                // Each run gets a fresh device directory, so state left over from an earlier run
                // can't leak into this one.
                environment()["TETHER_DEVICE_DIR"] = tmp.newFolder("device").path
            }.start()
        // Closing the writer ends the child's input once quit has been sent.
        p.outputStream.bufferedWriter().use {
            it.write("am broadcast --es cmd state\nam broadcast --es cmd loopback\nshot \"$shot\"\n" +
                "tap \"Pair iPhone\"\nadb-pairing\nsms +10000000001 hello\nquit\n")
        }
        // readLines blocks until the child closes its output, so by the time waitFor is called the
        // process is normally already ending.
        val out = p.inputStream.bufferedReader().readLines()
        assertTrue(p.waitFor(5, TimeUnit.MINUTES))
        assertEquals(out.joinToString("\n"), 0, p.exitValue())
        val at = out.indexOf("ready")
        // Destructuring takes the four lines after "ready" (state, loopback, shot, tap), and it
        // throws if fewer than four follow.
        val (state, loopback, saved, tapped) = out.drop(at + 1)
        assertTrue(state, state.startsWith("Broadcast completed: result=0, data=\"{") && "\"isPaired\":false" in state)
        assertTrue(loopback, loopback.startsWith("Broadcast completed: result=0, data=\"handshake ok;") &&
            "sms.result(re=2) {\"ok\":true,\"state\":\"sent\"}" in loopback)
        // The reported size and the file's first four bytes must both match.
        assertTrue(saved, saved == "saved $shot (411x1300)" && shot.readBytes().copyOf(4).contentEquals(byteArrayOf(-119, 80, 78, 71)))
        assertEquals("tapped Pair iPhone", tapped)
        assertTrue(out.toString(), "  Scan this code with your iPhone." in out)
        assertTrue(out.toString(), out.any { it.matches(Regex("[0-9]{6}")) })
        // The last line printed before the child exits must end the run with a positive count.
        assertTrue(out.toString(), out.last().matches(Regex("received as [1-9][0-9]*")))
    }
}
