// Stand-in for the device the app runs on: boots the app from its manifest on Robolectric and takes one command a line.
package org.ixledor.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.ixledor.telecom.TestConnectionService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Commands: `am broadcast [-n COMPONENT] --es cmd NAME [--es KEY VALUE]...`, `tap TEXT`,
 * `type HINT TEXT`, `open ACTIVITY`, `shot FILE.png`, `notifications`, `adb-pairing` (opens wireless debugging's
 * "Pair device with pairing code" and prints the code), `reply CODE`, `sms NUMBER TEXT`, `ring NUMBER`, `quit`.
 * The main looper runs in real time between lines; the screen is tall enough for the main screen to show whole.
 */
object DeviceHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val r = JUnitCore().run(Boot::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1300dp")
    class Boot {
        @Test fun run() = Session().run()
    }

    private class Session {
        val app = RuntimeEnvironment.getApplication()
        val lines = LinkedBlockingQueue<String>()
        val services = HashMap<String, Service>()
        var front: ActivityController<out Activity>? = null
        var clock = System.nanoTime()

        fun run() {
            Device.install()
            // Another JVM's stand-in (the same certificate, made once in the temp folder) may hold the port already.
            try { LicenceServer.start() } catch (e: java.net.BindException) { System.err.println("licence server: ${e.message}; using the one listening") }
            Telecom.install(app)
            open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            Thread({ System.`in`.bufferedReader().lineSequence().forEach(lines::put); lines.put("quit") }, "stdin")
                .apply { isDaemon = true }.start()
            println("ready")
            while (true) {
                val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
                step()
                if (line.isNullOrEmpty()) continue
                if (line == "quit") break
                println(runCatching { command(line) }.getOrElse { "error: $it" })
                System.out.flush()
            }
            front?.pause()?.stop()?.destroy()
            services.values.forEach { it.onDestroy() }
        }

        /** Runs the main looper up to now and starts what the app asked to start. */
        fun step() {
            val now = System.nanoTime()
            // The main looper advances only when step runs, by the real time since the last step,
            // so posted work waits for the next poll or for a command to finish, unlike a device's
            // looper, which runs all the time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            val sh = shadowOf(app)
            while (true) {
                val i = sh.nextStartedService ?: break
                val name = i.component?.className ?: continue
                val s = services.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().get()
                }
                // Each start passes start id 1, whereas the system gives a service a new,
                // increasing start id for each start request.
                s.onStartCommand(i, 0, 1)
            }
            sh.nextStartedActivity?.let { open(it) }
        }

        fun open(i: Intent) {
            front?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            front = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
        }

        fun command(line: String): String {
            val w = words(line)
            return when (w[0]) {
                "am" -> broadcast(w.drop(2))
                "tap" -> view<TextView> { it.text.toString() == w[1] }.let {
                    val before = texts()
                    it.performClick()
                    step()
                    "tapped ${w[1]}" + (texts() - before).joinToString("") { t -> "\n  $t" }
                }
                "type" -> view<EditText> { it.hint?.toString() == w[1] }.let { it.setText(w[2]); "typed into ${w[1]}" }
                "open" -> {
                    val name = if ('.' in w[1]) w[1] else "org.ixledor.ui.${w[1]}"
                    open(Intent().setComponent(ComponentName(app.packageName, name))); "opened $name"
                }
                "shot" -> shot(File(w[1]))
                "notifications" -> notifications().joinToString("\n") { (id, n) ->
                    "$id [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                }.ifEmpty { "none" }
                "adb-pairing" -> AdbDaemon.openPairing()
                "reply" -> reply(w[1])
                "sms" -> "received as ${Radio.receive(app, w[1], w.drop(2).joinToString(" "))}"
                "ring" -> { TestConnectionService.ringIn(app, w[1]); "ringing ${w[1]}" }
                else -> "unknown command ${w[0]}"
            }
        }

        /** As `am broadcast` delivers it: ordered, to the named receiver (DebugReceiver by default); prints its result data. */
        fun broadcast(a: List<String>): String {
            // Without -n the broadcast goes to DebugReceiver, whereas am broadcast without a
            // component reaches every matching receiver; only -n and --es are read, and any other
            // word is skipped.
            var component = ComponentName(app.packageName, "org.ixledor.link.DebugReceiver")
            val extras = Bundle()
            var k = 0
            while (k < a.size) {
                when (a[k]) {
                    "-n" -> component = ComponentName.unflattenFromString(a[++k])!!
                    "--es" -> { extras.putString(a[k + 1], a[k + 2]); k += 2 }
                }
                k++
            }
            var result: String? = null
            var code = 0
            app.sendOrderedBroadcast(Intent().setComponent(component).putExtras(extras), null,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) { code = resultCode; result = resultData ?: "" }
                }, null, 0, null, null)
            val end = System.currentTimeMillis() + 120_000
            while (result == null && System.currentTimeMillis() < end) { Thread.sleep(20); step() }
            return "Broadcast completed: result=$code, data=\"${result ?: "(timed out)"}\""
        }

        fun reply(code: String): String {
            for ((_, n) in notifications()) for (action in n.actions ?: emptyArray()) {
                val input = action.remoteInputs?.firstOrNull() ?: continue
                val fill = Intent()
                RemoteInput.addResultsToIntent(arrayOf(input), fill, Bundle().apply { putCharSequence(input.resultKey, code) })
                action.actionIntent.send(app, 0, fill)
                return "replied to ${action.title}"
            }
            return "no notification takes a reply"
        }

        /** The texts the front screen shows. */
        fun texts() = all(front!!.get().window.decorView).filter { it.isShown }
            .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }.toSet()

        fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))
            .activeNotifications.map { it.id to it.notification }

        fun shot(f: File): String {
            val v = front!!.get().window.decorView
            val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            f.absoluteFile.parentFile?.mkdirs()
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return "saved ${f.path} (${b.width}x${b.height})"
        }

        inline fun <reified V : View> view(match: (V) -> Boolean): V =
            all(front!!.get().window.decorView).filterIsInstance<V>().firstOrNull { it.isShown && match(it) }
                ?: error("no such view on ${front!!.get().javaClass.simpleName}")

        fun all(v: View): Sequence<View> = sequenceOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())

        /** Splits a line into words; double quotes keep spaces. */
        fun words(s: String): List<String> =
            Regex("\"([^\"]*)\"|(\\S+)").findAll(s).map { it.groups[1]?.value ?: it.value }.toList()
    }
}
