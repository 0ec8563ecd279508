/*
 * Net reads and changes device network switches, mostly by running shell commands through sh and,
 * for tethering and the data subscription, by calling hidden services through reflection. state()
 * gathers settings values, the tethering and Bluetooth dumps, the interfaces under /sys/class/net
 * and the allowed network types per SIM slot into one JSONObject. set() sends a switch name to
 * tether, svc data or airplane. setRat and airplane read the state back afterwards, so null means
 * the change was seen and not only requested. sh swallows its own errors and returns "".
 */
package org.ixledor.helper

import android.os.IBinder
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Device-side network switches. Each setter returns an error string, or null
 *  on success. */
object Net {
    /**
     * Passed as the tethering type to the TetheringRequest builder and to stopTethering.
     */
    private const val TETHERING_WIFI = 0
    private const val TETHERING_BLUETOOTH = 2

    /**
     * Stderr is merged into the output. readText() returns only at end of stream, so the 10 s wait
     * starts after output closes; a command still running after it is destroyed. Any exception
     * yields "", which callers read as off or unknown.
     */
    private fun sh(vararg cmd: String): String = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
        p.outputStream.close()
        if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroy()
        out
    } catch (e: Throwable) { "" }

    fun state(): JSONObject {
        // Any non-numeric output, including "" from a failed command, makes dataSub fall back to
        // -1.
        fun getSetting(ns: String, key: String) = sh("settings", "get", ns, key)
        fun settingOn(ns: String, key: String): Boolean =
            getSetting(ns, key) == "1"

        val j = JSONObject()
        j.put("data", settingOn("global", "mobile_data"))
        j.put("dataSub", getSetting("global", "multi_sim_data_call").toIntOrNull() ?: -1)
        // The dump is read once and shared by tetherStates, tetheredUp and canOf.
        val tether = sh("dumpsys", "tethering")
        /** Tethering states: parse the `Tether state:` section. */
        val tetherStates = tether.substringAfter("Tether state:", "").lineSequence().drop(1)
            .takeWhile { it.startsWith("    ") }
            .filter { it.contains(" - ") }.filter { line ->
                val t = line.substringAfter(" - ").substringBefore(" ")
                // Keeps lines whose word after " - " contains "State", e.g. "    wlan1 -
                // TetheredState - ..." gives t = "TetheredState".
                t.contains("State")
            }.toList()
        // The interface is the first word of the trimmed line, matched by prefix, so "wlan" also
        // accepts "wlan0" and "swlan" accepts "swlan0".
        fun tetheredUp(vararg prefixes: String) = tetherStates.any { line ->
            val iface = line.trim().substringBefore(" ")
            prefixes.any { iface.startsWith(it) } && line.contains("TetheredState")
        }
        j.put("hotspot", tetheredUp("swlan", "softap", "ap_br", "wlan"))
        val btDump = sh("dumpsys", "bluetooth_manager").lineSequence().firstOrNull { it.contains("mTetherOn") }
        // A missing mTetherOn line gives a null btDump, so the result then rests on a tethered
        // bt-pan interface alone.
        j.put("bt", btDump?.contains("true") == true || tetheredUp("bt-pan"))
        j.put("tethered", JSONArray(tetherStates.filter { it.contains("TetheredState") }
            .map { it.trim().substringBefore(" ") }))
        // True when any interface is named tun plus digits, such as tun0; an unreadable directory
        // gives null and so false.
        j.put("vpn", File("/sys/class/net").list()?.any { it.matches(Regex("tun\\d+")) } == true)
        j.put("airplane", settingOn("global", "airplane_mode_on"))
        // Capabilities, read from the tetherable-interface regex lines of the dump.
        fun canOf(header: String): Boolean {
            val line = tether.lineSequence().firstOrNull { it.trim().startsWith("$header:") }
                ?: return true  // header missing: assume the switch is available
            // For a line "tetherableWifiRegexs: [wlan\d]" the value is "[wlan\d]", which counts as
            // available.
            val v = line.substringAfter(":").trim()
            /** `[]` or empty means no tetherable interface of this kind. */
            return v != "[]" && v.isNotEmpty()
        }
        j.put("can", JSONObject().put("hotspot", canOf("tetherableWifiRegexs"))
            .put("bt", canOf("tetherableBluetoothRegexs")))
        // Only slots 0 and 1 are queried; a slot whose ratOf is null is left out of the array.
        j.put("rat", JSONArray((0..1).mapNotNull { s ->
            ratOf(s)?.let { JSONObject().put("slot", s).put("mode", it) }
        }))
        return j
    }

    /**
     * Returns null only when airplane_mode_on reads back as the requested state.
     */
    private fun airplane(on: Boolean): String? {
        sh("cmd", "connectivity", "airplane-mode", if (on) "enable" else "disable")
        /** Airplane mode may take Bluetooth down with the radios; poll for that
         *  and switch Bluetooth back on. */
        if (on) for (attempt in 1..20) {
            // At most 20 polls of 250 ms, about 5 s, and only when enabling; the loop ends at the
            // first reading of "0".
            Thread.sleep(250)
            if (sh("settings", "get", "global", "bluetooth_on") == "0") {
                sh("svc", "bluetooth", "enable"); System.err.println(
                    "airplane: Bluetooth went off, switched back on")
                break
            }
        }
        // Verify: producing a toggle does not prove one happened.
        return if (sh("settings", "get", "global", "airplane_mode_on") == "1" == on) null
            else "airplane mode did not change"
    }

    /** Allowed network types per generation. A mode allows its own generation
     *  and every older one. */
    private val ratBits = linkedMapOf(
        "2G" to listOf("GSM", "GPRS", "EDGE"),
        "3G" to listOf("UMTS", "HSDPA", "HSUPA", "HSPA", "HSPA+", "TD_SCDMA"),
        "4G" to listOf("LTE", "LTE_CA"),
        "5G" to listOf("NR"))
    /**
     * Each network type name maps to one bit; setRat adds up the bits of every name in the chosen
     * generations.
     */
    private val bit = mapOf("GSM" to (1 shl 15), "GPRS" to (1 shl 0), "EDGE" to (1 shl 1),
        "UMTS" to (1 shl 2), "HSDPA" to (1 shl 7), "HSUPA" to (1 shl 8), "HSPA" to (1 shl 9),
        "HSPA+" to (1 shl 14), "TD_SCDMA" to (1 shl 16), "LTE" to (1 shl 12),
        "LTE_CA" to (1 shl 18), "NR" to (1 shl 19))

    /**
     * Returns the newest generation that has any of its type names in the output. For
     * "GSM|GPRS|EDGE|UMTS|LTE" the walk runs 5G, then 4G, and LTE matches, so "4G".
     */
    fun ratOf(slot: Int): String? {
        val r = sh("cmd", "phone", "get-allowed-network-types-for-users", "-s", "$slot")
        // "rror" matches both "Error" and "error"; output without GSM or LTE is treated as
        // unreadable.
        if (r.isBlank() || r.contains("rror") || !(r.contains("GSM") || r.contains("LTE")))
            return null
        val names = r.split('|', ' ', '\n').map { it.trim() }.toSet()
        return ratBits.keys.reversed().firstOrNull { gen -> ratBits[gen]!!.any { it in names } }
    }

    fun setRat(slot: Int, mode: String): String? {
        val gens = ratBits.keys.toList()
        val i = gens.indexOf(mode).let { if (it < 0) return "unknown network mode $mode" else it }
        // For "3G", i = 1, so the bits of 2G and 3G are summed; 2G alone is 32768 + 1 + 2 = 32771.
        // The sum is sent as a binary string.
        val bits = gens.take(i + 1).sumOf { g -> ratBits[g]!!.sumOf { bit[it] ?: 0 } }
        val r = sh("cmd", "phone", "set-allowed-network-types-for-users",
            "-s", "$slot", bits.toString(2))
        // Error output is cut to 120 characters.
        if (r.contains("rror") || r.contains("ailed")) return r.take(120)
        // ratOf reports the highest generation, so "3G" verifies only if no 4G or 5G type is still
        // allowed.
        return if (ratOf(slot) == mode) null else "the phone did not accept $mode"
    }

    /** Default data subscription, set through ISub directly. */
    fun setDataSub(sub: Int): String? = runCatching {
        // runCatching gives null on success; any exception is turned into text by
        // CallAudio.describe.
        val sm = Class.forName("android.os.ServiceManager")
        val svc = sm.getMethod("getService", String::class.java).invoke(null, "isub")
        val isub = Class.forName("com.android.internal.telephony.ISub\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, svc)
        isub.javaClass.getMethod("setDefaultDataSubId", Int::class.javaPrimitiveType)
            .invoke(isub, sub)
    }.exceptionOrNull()?.let { CallAudio.describe(it) }

    /**
     * Exceptions from the reflective tether calls are caught here and described. "data" returns
     * null without checking the result.
     */
    fun set(what: String, on: Boolean): String? = try {
        when (what) {
            "hotspot" -> tether(TETHERING_WIFI, on)
            "bt" -> tether(TETHERING_BLUETOOTH, on)
            "data" -> { sh("svc", "data", if (on) "enable" else "disable"); null }
            "airplane" -> airplane(on)
            else -> "unknown switch $what"
        }
    } catch (e: Throwable) { CallAudio.describe(e) }
    /** `TetheringManager` is hidden API: reached by reflection. */
    private fun tether(type: Int, on: Boolean): String? {
        // The Supplier looks up the "tethering" binder through ServiceManager each time the
        // manager asks for it.
        val tmCls = Class.forName("android.net.TetheringManager")
        val getService = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
        val connector = java.util.function.Supplier { getService.invoke(null, "tethering") as IBinder? }
        val tm = tmCls.getConstructor(android.content.Context::class.java, java.util.function.Supplier::class.java)
            .newInstance(ShellEnv.getContext(), connector)
        Thread.sleep(300)
        // Stopping returns at once and does not wait for any confirmation.
        if (!on) {
            tmCls.getMethod("stopTethering", Int::class.javaPrimitiveType).invoke(tm, type)
            return null
        }
        val startCb = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        val builderCls = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
        val req = builderCls.getConstructor(Int::class.javaPrimitiveType)
            .newInstance(type).apply {
                // Wrapped in runCatching so that a missing setter does not stop the request.
                runCatching { builderCls.getMethod("setShouldShowEntitlementUi", Boolean::class.javaPrimitiveType).invoke(this, false) }
            }
        .let { builderCls.getMethod("build").invoke(it) }
        val latch = java.util.concurrent.CountDownLatch(1)
        var err: String? = null
        // Either callback counts the latch down; err is set only on failure. Object methods get
        // fixed answers, and any other method returns null.
        val cb = java.lang.reflect.Proxy.newProxyInstance(startCb.classLoader, arrayOf(startCb)) { _, m, a ->
            if (m.name == "onTetheringStarted") latch.countDown()
            else if (m.name == "onTetheringFailed") { err = "tethering error ${a?.firstOrNull()}"; latch.countDown() }
            else if (m.name == "toString") "TetherCallback"
            else if (m.name == "equals") false
            else if (m.name == "hashCode") 0
            else null
        }
        // The executor runs each callback inline on the thread that delivers it, so delivery does
        // not need this thread, which is blocked in await.
        val startExec = java.util.concurrent.Executor { it.run() }
        tmCls.getMethod("startTethering", req.javaClass, java.util.concurrent.Executor::class.java, startCb)
            .invoke(tm, req, startExec, cb)
        // After a 15 s timeout this message is returned; otherwise err is null on start or holds
        // the failure code.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            return "no answer from the tethering service"
        }
        return err
    }
}
