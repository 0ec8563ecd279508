// Stand-in certificate for the servers that stubs/hosts points at this machine, trusted by this JVM alone.
package org.ixledor.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandInTls {
    /** Every name in the hosts file (-Djdk.net.hosts.file) other than localhost. */
    private val names: List<String> by lazy {
        File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts").readLines()
            .filter { !it.startsWith("#") }.flatMap { it.trim().split(Regex("\\s+")).drop(1) }
            .filter { it.isNotEmpty() && it != "localhost" }.distinct()
    }

    /** Made once by the JDK's keytool; HTTPS clients of this JVM trust it from then on. */
    val context: SSLContext by lazy {
        val file = File(System.getProperty("java.io.tmpdir"), "tether-stand-in-${names.joinToString(",").hashCode()}.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-dname", "CN=${names.first()}", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
                "-validity", "3650", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS)
                .redirectErrorStream(true).start()
            p.inputStream.readBytes()
            check(p.waitFor() == 0) { "keytool failed" }
        }
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
            .also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }

    private const val PASS = "stand-in"
}
