package org.ixledor

import android.app.Activity
import android.app.NotificationManager
import android.net.ConnectivityManager
import org.ixledor.link.LinkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The launcher entry of the manifest brings up the app, its screen and the link service,
     *  whose notification tells the link state: with no licence the gate holds the link off. */
    @Test fun startsFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TetherApp)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("link"))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        assertTrue(activity.isResumed)

        // Robolectric records the service start; the service is run from that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(LinkService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(LinkService::class.java, started).create().startCommand(0, 1)
        val service = controller.get()
        assertSame(service, LinkService.running)
        assertTrue(service.gated)

        val n = shadowOf(nm).getNotification(LinkService.NOTIF_LINK)
        assertEquals(app.getString(R.string.notif_licence), shadowOf(n).contentText)
        assertEquals(R.drawable.ic_link_offline, n.smallIcon.resId)
        assertEquals(LinkService.NOTIF_LINK, shadowOf(service).lastForegroundNotificationId)

        // The Wi-Fi watch goes with the service, so a recreated service doesn't add a second one.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, cm.networkCallbacks.size)
        controller.destroy()
        assertTrue(cm.networkCallbacks.isEmpty())
    }
}
