// Stands in for the UseTimer server's and Fiduso's TLS front: an HTTPS listener on 127.0.0.1 with a
// self-signed "localhost" certificate that the run trusts through HttpsURLConnection's default
// socket factory (TimerRules.server is never loosened).
package app.usetimer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class LocalHttpsServer(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val keyStore: KeyStore = KeyStore.getInstance("PKCS12").apply { localhostP12().inputStream().use { load(it, PASS) } }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = Executors.newCachedThreadPool()

    init {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASS) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            try { handler(ex) } catch (t: Throwable) {
                t.printStackTrace()
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally { ex.close() }
        }
        server.executor = pool
        server.start()
    }

    val url: String get() = "https://localhost:${server.address.port}"

    /** Makes every new HttpsURLConnection in this JVM trust this certificate (and only it). */
    fun trustForHttpsUrlConnection() {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        val PASS = "changeit".toCharArray()

        /** <tmp>/usetimer-localhost.p12, made once with the JDK's keytool (EC P-256, SAN localhost + 127.0.0.1). */
        @Synchronized
        fun localhostP12(dir: File = File(System.getProperty("java.io.tmpdir"))): File {
            val file = File(dir, "usetimer-localhost.p12")
            if (file.isFile) return file
            val tmp = File.createTempFile("usetimer-localhost", ".p12", dir).apply { delete() }
            val p = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", tmp.path, "-storepass", String(PASS), "-keypass", String(PASS),
            ).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes()
            check(p.waitFor() == 0) { "keytool failed: " + String(out) }
            check(tmp.renameTo(file) || file.isFile)
            return file
        }
    }
}
