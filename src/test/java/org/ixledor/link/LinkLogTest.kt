package org.ixledor.link

import java.io.File
import org.ixledor.TetherApp
import org.ixledor.debug
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The link event log keeps what an earlier run of the app wrote and adds this run's events to the same file. */
@RunWith(RobolectricTestRunner::class)
class LinkLogTest {
    @Test fun keptAcrossRestarts() {
        val app = RuntimeEnvironment.getApplication() as TetherApp
        val file = File(app.filesDir, "link-events.log")
        file.writeText("12-18 23:59:59.000 link up (earlier run)\n")
        Robolectric.buildService(LinkService::class.java).create()
        val log = debug(app, "cmd" to "linklog")
        assertTrue(log, log.indexOf("link up (earlier run)") in 0 until log.indexOf("service started"))
        assertTrue(file.readText().contains("service started"))
    }
}
