/*
 * Builds a real network path for the share proxy and checks what it forwards. A veth pair is
 * created: its near end gets a USB-tether-style name and a 198.18.n.k address, and its far end
 * sits in a network namespace where a second Java process serves HTTP. setUp claims an address
 * that the app's share listing reports, then waits until the namespace server answers. The tests
 * toggle sharing through debug broadcasts and speak raw HTTP, CONNECT and SOCKS5 to
 * ShareProxy.PORT. tearDown stops the server and removes the link and namespace. It then turns
 * loopback sharing off, so listeners on the removed addresses close.
 */
package org.ixledor.link

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.ixledor.TetherApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The share proxy on a USB-tether-named veth whose far end, in a network namespace, runs a web server. */
@RunWith(RobolectricTestRunner::class)
class ShareProxyTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    /**
     * The random n keeps the namespace, interface and 198.18.n.0/24 subnet of one run apart from
     * those of other runs.
     */
    private val n = (1..250).random()
    private val ns = "tshare$n"; private val iface = "rndis$n"; private val far = "198.18.$n.254"
    private var host = ""
    /**
     * Java's single-file source launch runs this .java file directly, so the server needs no
     * separate compile step.
     */
    private val src = File.createTempFile("NsServer", ".java")
    private var server: Process? = null

    /**
     * Runs a command with the test's own stdout and stderr, and fails the test, with the command
     * line as its message, unless the command exits with 0.
     */
    private fun sh(vararg c: String) = assertEquals(c.joinToString(" "), 0, ProcessBuilder(*c).inheritIO().start().waitFor())

    @Before fun setUp() {
        sh("ip", "netns", "add", ns)
        // The peer end is named far and is created inside the namespace, so only the near end
        // stays in the test's network.
        sh("ip", "link", "add", iface, "type", "veth", "peer", "name", "far", "netns", ns); sh("ip", "link", "set", iface, "up")
        sh("ip", "-n", ns, "addr", "add", "$far/24", "dev", "far"); sh("ip", "-n", ns, "link", "set", "far", "up")
        // The server binds port 80 on a[0] and answers every path with "ns:" plus the request URI,
        // so GET /h returns the body ns:/h; the assertions below match on that suffix.
        src.writeText("""public class NsServer { public static void main(String[] a) throws Exception {
            var s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(a[0], 80), 0);
            s.createContext("/", x -> { byte[] b = ("ns:" + x.getRequestURI()).getBytes();
                x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
            s.start(); } }""")
        // info().command() is the path of the java binary running this test; ip netns exec starts
        // it inside the namespace with the source file, and far becomes a[0].
        server = ProcessBuilder("ip", "netns", "exec", ns, ProcessHandle.current().info().command().get(), src.path, far)
            .inheritIO().start()
        // Hubs of other tests, in this JVM or another, refresh their proxies every 10 s and may bind
        // a new address first: then the next address.
        for (k in 1..3) {
            // Tries .1, .2 and .3 in turn, stopping at the first address the app's share listing
            // reports with loopback on; an address that isn't listed is removed before the next
            // one is tried.
            host = "198.18.$n.$k"; sh("ip", "addr", "add", "$host/24", "dev", iface)
            if (debug("cmd" to "share", "on" to "loopback").contains("\"addr\":\"$host\"")) break
            sh("ip", "addr", "del", "$host/24", "dev", iface)
        }
        // Polls every 100 ms, with a 500 ms connect timeout, for up to 30 s until something
        // accepts on far:80.
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress(far, 80), 500) } }.isFailure) {
            assertTrue("namespace server did not start", System.currentTimeMillis() < end); Thread.sleep(100)
        }
    }

    @After fun tearDown() {
        // Waiting for the server to exit before the link and namespace are deleted means nothing
        // still runs inside the namespace.
        server?.run { destroy(); waitFor() }
        sh("ip", "link", "del", iface); sh("ip", "netns", "del", ns); src.delete()
        debug("cmd" to "share", "on" to "noloopback")   // the vanished addresses' listeners close
    }

    /** DebugReceiver driven as `am broadcast` drives it; the main looper runs meanwhile. */
    private fun debug(vararg extras: Pair<String, String>) = org.ixledor.debug(app, *extras)

    /** Sends [req] to the proxy at [at] and reads the answer to its end. */
    private fun ask(at: String, req: String): String = Socket(at, ShareProxy.PORT).use { s ->
        s.soTimeout = 10_000
        // ISO-8859-1 maps each char from 0 to 255 onto exactly one byte, so the SOCKS header
        // strings travel as raw bytes; readBytes reads until the proxy closes, and soTimeout makes
        // a read that stalls for 10 s throw instead.
        s.getOutputStream().write(req.toByteArray(Charsets.ISO_8859_1))
        String(s.getInputStream().readBytes(), Charsets.ISO_8859_1)
    }

    /**
     * Sends a SOCKS5 greeting that offers no authentication, then a CONNECT request for an IPv4
     * address, followed by the four address bytes and the big-endian port, for example 8118
     * becomes 0x1F 0xB6, then the payload, all in one write.
     */
    private fun socks(at: String, to: String, port: Int, req: String) = ask(at, "\u0005\u0001\u0000\u0005\u0001\u0000\u0001" +
        String(InetAddress.getByName(to).address + byteArrayOf((port shr 8).toByte(), port.toByte()), Charsets.ISO_8859_1) + req)

    @Test fun sharingProxiesPacHttpConnectAndSocksButNoLoopback() {
        val r = debug("cmd" to "share", "on" to "on")
        // The debug reply has text before its JSON, so parsing starts at the first {"port".
        val addrs = JSONObject(r.substring(r.indexOf("{\"port\""))).getJSONArray("addrs")
        val mine = (0 until addrs.length()).map { addrs.getJSONObject(it) }.single { it.getString("iface") == iface }
        // The entry for this interface must carry the claimed address, kind usb and a PAC URL on
        // port 8118.
        assertEquals(r, listOf(host, "usb", "http://$host:8118/proxy.pac"), listOf("addr", "kind", "pac").map { mine.getString(it) })
        assertTrue(r, (0 until addrs.length()).none { addrs.getJSONObject(it).getString("addr") == "127.0.0.1" })

        assertTrue(ask(host, "GET /proxy.pac HTTP/1.1\r\n\r\n").contains("return \"PROXY $host:8118; SOCKS5 $host:8118; DIRECT\""))
        // An absolute-URI GET is forwarded, so the body after the reply's headers is the namespace
        // server's ns:/h.
        assertTrue(ask(host, "GET http://$far/h HTTP/1.1\r\nHost: $far\r\nProxy-Connection: keep-alive\r\n\r\n").endsWith("\r\n\r\nns:/h"))
        // The tunnelled request follows the CONNECT in the same write, sent to the loopback
        // listener.
        val c = ask("127.0.0.1", "CONNECT $far:80 HTTP/1.1\r\n\r\nGET /c HTTP/1.0\r\n\r\n")
        assertTrue(c, c.startsWith("HTTP/1.1 200 Connection established\r\n\r\nHTTP/1.1 200 OK") && c.endsWith("ns:/c"))
        val s = socks(host, far, 80, "GET /s HTTP/1.0\r\n\r\n")
        // Expects a two-byte method reply, then a ten-byte success reply with an all-zero bound
        // address, then the tunnelled HTTP answer.
        assertTrue(s, s.startsWith("\u0005\u0000\u0005\u0000\u0000\u0001\u0000\u0000\u0000\u0000\u0000\u0000HTTP/1.1 200") && s.endsWith("ns:/s"))
        // Loopback and the device's own addresses are refused, over either protocol.
        assertTrue(ask(host, "CONNECT 127.0.0.1:8118 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
        // A nonzero fourth byte is the SOCKS reply code for a refused connect to the proxy's own
        // address.
        assertEquals("\u0005\u0000\u0005\u0001", socks(host, host, 8118, "").take(4))
    }

    @Test fun notSharingOnlyTheLoopbackListenerProxies() {
        assertTrue(ask(host, "GET /proxy.pac HTTP/1.1\r\n\r\n").endsWith("{ return \"DIRECT\"; }"))
        assertEquals("", ask(host, "GET http://$far/h HTTP/1.1\r\n\r\n"))
        assertEquals("", socks(host, far, 80, "GET /s HTTP/1.0\r\n\r\n"))
        assertTrue(ask("127.0.0.1", "GET http://$far/h HTTP/1.1\r\n\r\n").endsWith("ns:/h"))
        assertTrue(socks("127.0.0.1", far, 80, "GET /s HTTP/1.0\r\n\r\n").endsWith("ns:/s"))
    }
}
