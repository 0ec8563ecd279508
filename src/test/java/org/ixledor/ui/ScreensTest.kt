/*
 * Drives the app's activities under Robolectric as a user would. Views are walked from the decor
 * view, buttons are found by their visible text and clicked, and until polls a condition while
 * idling the main looper. The tests cover the start screen, sign-in against LicenceServer, and
 * pairing a central from the QR code with a handshake over an in-memory Pipe. They also cover the
 * Plus screens without Plus, and Plus's scheduled and automatic texts after grantPlus.
 */
package org.ixledor.ui

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.CentralHandshake
import org.ixledor.core.Message
import org.ixledor.core.P256
import org.ixledor.core.PairingCode
import org.ixledor.core.Record
import org.ixledor.core.RecordReader
import org.ixledor.core.Sas
import org.ixledor.link.LinkService
import org.ixledor.link.Transport
import org.ixledor.pastTheLicenceGate
import org.ixledor.stubs.Device
import org.ixledor.stubs.LicenceServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The screens as a user drives them: the start screen's jobs, and the Plus texts from behind the Plus gate. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /**
     * Returns the view and all its descendants depth-first, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun Activity.views() = window.decorView.all()
    private fun Activity.texts() = views().mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Clicks the first Button whose text equals the string id; first throws NoSuchElementException
     * when no such button is shown.
     */
    private fun Activity.tap(id: Int) = views().first { it is Button && it.text.toString() == getString(id) }.performClick()
    /**
     * Polls for up to 20 s, then check throws IllegalStateException; each round sleeps 20 ms and
     * idles the main looper, so UI updates posted from background threads are applied before the
     * next check.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }
    /**
     * setup takes the activity through create, start and resume until it is visible.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().get()

    /**
     * Native graphics and a tall xxhdpi screen let the whole start screen lay out and give the
     * screenshot real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h1300dp-xxhdpi")
    fun startShowsLinkAccountAndSetup() {
        val a = open(MainActivity::class.java)
        // Opening the start screen must also start LinkService.
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        for (id in listOf(R.string.section_link, R.string.state_unpaired, R.string.section_account, R.string.signin_intro,
            R.string.licence_missing, R.string.section_setup, R.string.step_permissions, R.string.step_dialer,
            R.string.step_adb, R.string.step_helper, R.string.section_audio))
            assertTrue(a.getString(id), a.getString(id) in a.texts())
        val v = a.window.decorView // a screenshot for a person to look at
        // The PNG goes under target/ at the decor view's laid-out size.
        File("target/main-activity.png").outputStream().use {
            Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).apply { v.draw(Canvas(this)) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test fun signInRefusedOnScreenThenByTheServer() {
        LicenceServer.start()
        LicenceServer.requests.clear()
        val a = open(MainActivity::class.java)
        // With both fields empty, tapping shows signin_missing and no login request reaches
        // LicenceServer.
        a.tap(R.string.signin)
        assertTrue(a.getString(R.string.signin_missing) in a.texts())
        assertFalse("POST /auth/login" in LicenceServer.requests)
        // The first two EditTexts in view order are taken as the email and password fields; fewer
        // than two throws.
        val (email, password) = a.views().filterIsInstance<EditText>()
        email.setText("user@example.com")
        password.setText("wrong")
        a.tap(R.string.signin)
        // The password is rejected by the server, not the screen: the request is sent and
        // err_invalid_credentials appears.
        until { a.getString(R.string.err_invalid_credentials) in a.texts() }
        assertTrue("POST /auth/login" in LicenceServer.requests)
        assertFalse(app.licence.signedIn)
    }

    /** A central's in-memory link; not labelled "memory", so its pairing waits for the code. */
    private class Pipe : Transport {
        /**
         * A label other than "memory" makes the hub treat the pairing as needing the code shown on
         * screen.
         */
        override val label = "test"
        override val address = "test"
        private val fromHub = RecordReader()
        private val queue = LinkedBlockingQueue<ByteArray>()
        /**
         * The hub sets this in start, so peer can only be called after onTransport.
         */
        private lateinit var onBytes: (ByteArray, Int) -> Unit
        override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) { this.onBytes = onBytes }
        override fun write(bytes: ByteArray) = queue.put(bytes)
        override fun close() {}
        /**
         * Encodes the record and hands the whole array to the hub as bytes it has just read.
         */
        fun peer(r: Record) = r.encoded().let { onBytes(it, it.size) }
        fun next(): Record {
            // Returns a record already complete in the buffer, otherwise waits up to 5 s for the
            // hub's next write; !! throws if nothing arrives in time.
            while (true) { fromHub.next()?.let { return it }; fromHub.append(queue.poll(5, TimeUnit.SECONDS)!!) }
        }
    }

    @Test fun pairingQrThenSasThenUnpair() {
        val a = open(MainActivity::class.java)
        a.tap(R.string.pair_iphone)
        // pair_expires formatted with an empty argument gives the fixed text before the time left,
        // so startsWith finds the countdown whatever its value.
        assertTrue(a.texts().any { it.startsWith(a.getString(R.string.pair_expires, "")) })
        // The central scans the QR code and says HELLO with what it read.
        val bmp = (a.views().filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        // getPixels copies the bitmap's ARGB pixels row by row into px for zxing's luminance
        // source.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // !! fails the test if the QR text doesn't parse as a PairingCode.
        val code = PairingCode.parse(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)!!
        val me = P256.generate()
        val central = CentralHandshake(me, code.peripheralKey, code.token)
        val pipe = Pipe()
        app.hub.onTransport(pipe)
        pipe.peer(central.hello())
        // The handshake runs hello, hub reply, central finish, hub finish; each next() waits for
        // the hub's answer.
        val (session, finish) = central.receive(pipe.next())
        pipe.peer(finish)
        central.verifyFinish(session, pipe.next())
        // The screen must show the same SAS the central computes from its session keys and both
        // public keys, and the QR image is gone by then.
        until { Sas.code(central.keys!!, P256.encode(me.public), code.peripheralKey) in a.texts() }
        assertTrue(a.views().none { it is ImageView })
        // Confirmed on the central, it is listed; unpairing it on the screen forgets it.
        pipe.peer(session.seal(0, Message("pair.confirm", JSONObject(), 1).toJson()))
        until { a.getString(R.string.unpair) in a.texts() }
        a.tap(R.string.unpair)
        // Unpairing asks first; the positive button of the latest dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { app.keys.centrals().isEmpty() }
    }

    @Test fun plusScreensOpenAndWithoutPlusTellTheFeatureEnded() {
        val a = open(MainActivity::class.java)
        // Each Plus entry must start its own activity, and that activity, opened with the same
        // intent, shows plus_texts_ended while Plus isn't granted.
        for ((label, screen) in listOf(R.string.plus_texts_title to PlusTextsActivity::class.java, R.string.fwd_title to PlusForwardActivity::class.java)) {
            a.tap(label)
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, intent.component?.className)
            assertTrue(a.getString(R.string.plus_texts_ended) in Robolectric.buildActivity(screen, intent).setup().get().texts())
        }
    }

    /** Plus set test-side only: the licence trusts a key made here, whose certificate grants Plus
     *  until [plusSec]; the gate runs as it is. */
    private fun grantPlus(plusSec: Long) {
        pastTheLicenceGate(app, "d", plusSec)
        // Reports FEATURE_TELEPHONY_MESSAGING as present, so the Plus screens meet a phone with
        // messaging.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    }

    @Test fun scheduledTextSentAtItsTimeOnlyWhilePlusLasts() {
        val now = System.currentTimeMillis()
        // Plus lasts 90 s from now, so the text at +60 s falls inside it and the text at +120 s
        // falls after it.
        grantPlus(now / 1000 + 90)
        val a = open(PlusTextsActivity::class.java)
        assertEquals(null, app.plus.add("+15550100", "first", now + 60_000))
        assertEquals(null, app.plus.add("+15550101", "second", now + 120_000))
        // The alarm is set for the earlier of the two texts.
        assertEquals(now + 60_000, shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm?.triggerAtTime)
        until { "+15550101" in a.texts() }
        // The first is due while Plus lasts; by the second's time Plus has ended.
        app.plus.runDue(now + 60_000)
        app.plus.runDue(now + 120_000)
        // Sorted by send time, the first text must end sent and the second failed.
        until { app.plus.items().sortedBy { it.at }.map { it.state } == listOf("sent", "failed") }
        until { a.texts().any { it.endsWith(a.getString(R.string.plus_state_sent)) } }
    }

    @Test fun automaticReplyToAMissedCallBehindPlus() {
        Device.install()
        grantPlus(System.currentTimeMillis() / 1000 + 3600)
        val a = open(PlusTextsActivity::class.java)
        a.views().filterIsInstance<Switch>().single().isChecked = true
        // Switching on with no reply text saved leaves auto reply off.
        assertFalse(app.plus.autoOn) // nothing to say yet
        a.views().filterIsInstance<EditText>().single().setText("In a meeting")
        a.tap(R.string.plus_auto_save)
        // The switch is set again on every round until autoOn follows it, now that a reply is
        // saved.
        until { a.views().filterIsInstance<Switch>().single().apply { isChecked = true }.let { app.plus.autoOn } }
        // The missed call is inserted only once the plus preferences hold auto.last.
        until { app.getSharedPreferences("plus", 0).contains("auto.last") }
        app.callLog.insertTest("+15550123456")
        // callLogChanged is called directly instead of waiting for a call-log observer.
        app.plus.callLogChanged()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // The reply must go to the missed caller's number, with exactly the saved text.
        until { sms.lastSentTextMessageParams?.destinationAddress == "+15550123456" }
        assertEquals("In a meeting", sms.lastSentTextMessageParams.text)
    }
}
