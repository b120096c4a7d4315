// Stand-in infrastructure (not part of the app): HTTPS servers on this machine's loopback for the
// outside servers that the code reaches by name. The names are mapped to loopback by the JDK's hosts
// file (stubs/hosts, -Djdk.net.hosts.file) and the servers' certificate (stubs/loopback-server.p12)
// is trusted through -Djavax.net.ssl.trustStore=stubs/loopback-trust.p12; the code's addresses stay
// as written.
package st.clest.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LoopbackHttps {
    private val stubs: File =
        listOf(File("stubs"), File("../stubs")).firstOrNull { File(it, "loopback-server.p12").isFile }
            ?: error("stubs/loopback-server.p12 not found")

    private val context: SSLContext by lazy {
        val password = "loopback".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            File(stubs, "loopback-server.p12").inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Starts an HTTPS server on the loopback address at [port] (443 for a URL without a port). */
    fun start(port: Int = 443): HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
}
