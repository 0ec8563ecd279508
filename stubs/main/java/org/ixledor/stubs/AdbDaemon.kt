// Stand-in for the device's adb daemon (wireless debugging) together with the client's link to it: pairing takes only the code the device shows, shell commands run for real here with the device's tools (stubs/bin) first on the PATH.
package org.ixledor.stubs

import java.io.File
import java.io.IOException
import java.security.SecureRandom

object AdbDaemon {
    /** The device's state, as the tools in stubs/bin keep it. */
    val dir: File = File(System.getenv("TETHER_DEVICE_DIR") ?: "target/device").absoluteFile

    /** Where the device's screen shows the pairing code while "Pair device with pairing code" is open. */
    private val screen = File(dir, "adb-pairing-code")

    /** The public keys of the paired clients. */
    private val keys = File(dir, "adb_keys")

    private val random = SecureRandom()

    /** The user opens "Pair device with pairing code": a fresh six-digit code, shown until a client pairs. */
    @Synchronized
    fun openPairing(): String {
        dir.mkdirs()
        return "%06d".format(random.nextInt(1_000_000)).also { screen.writeText(it) }
    }

    /** The code the device shows, or null when pairing is not open. */
    @Synchronized
    fun shownCode(): String? = screen.takeIf { it.exists() }?.readText()

    /** Pairs the client [key]; the device then trusts it and closes the pairing screen. */
    @Synchronized
    fun pair(code: String, key: String) {
        val shown = shownCode() ?: throw IOException("no pairing service: open Pair device with pairing code")
        if (code != shown) throw IOException("wrong pairing code")
        keys.appendText(key + "\n")
        screen.delete()
    }

    /** Runs [cmd] in the device's shell for a client holding [key]; stdout and stderr together. */
    fun shell(key: String, cmd: String): String {
        if (!keys.exists() || key !in keys.readLines()) throw IOException("device unauthorized")
        // The shell user's scratch directory of a device.
        File("/data/local/tmp").mkdirs()
        val pb = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).directory(dir)
        val env = pb.environment()
        env["PATH"] = File("stubs/bin").absolutePath + File.pathSeparator + env["PATH"]
        env["TETHER_DEVICE_DIR"] = dir.path
        val p = pb.start()
        p.outputStream.close()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }
}
