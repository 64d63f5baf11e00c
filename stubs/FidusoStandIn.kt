// Stands in for Fiduso, the central sign-in service: the UseTimer server opens a request here, the
// app opens its browser_url, and visiting that address approves the request for the account the
// "browser" is signed in as (browserEmail / browserName), as a browser would.
package app.usetimer.stubs

import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class FidusoStandIn : AutoCloseable {
    class Request(val id: String, val userCode: String, val deviceId: String, val expiresAt: Instant) {
        var approvedEmail: String? = null
        var approvedName: String? = null
        var used = false
    }

    private val requests = HashMap<String, Request>()
    private val random = SecureRandom()
    @Volatile var browserEmail = "dana@example.com"
    @Volatile var browserName = "Dana Levi"
    var lifetime: Duration = Duration.ofMinutes(10)

    private val http = LocalHttpsServer { ex ->
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, page) = if (ex.requestURI.path == "/authorize") approve(query["request"].orEmpty(), query["code"].orEmpty()) else 404 to "Not found"
        val bytes = "<!doctype html><title>Fiduso</title><p>$page</p>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    val url: String get() = http.url

    @Synchronized
    fun open(deviceId: String): Request {
        val code = "%03d-%03d".format(random.nextInt(1000), random.nextInt(1000))
        return Request(UUID.randomUUID().toString(), code, deviceId, Instant.now().plus(lifetime)).also { requests[it.id] = it }
    }

    fun browserUrl(request: Request) = "$url/authorize?request=${request.id}&code=${request.userCode}"

    @Synchronized
    fun find(id: String): Request? = requests[id]

    @Synchronized
    private fun approve(id: String, code: String): Pair<Int, String> {
        val request = requests[id] ?: return 404 to "Unknown sign-in request"
        if (request.userCode != code) return 400 to "The comparison code does not match"
        if (request.used || Instant.now().isAfter(request.expiresAt)) return 410 to "This sign-in request expired"
        request.approvedEmail = browserEmail
        request.approvedName = browserName
        return 200 to "Signed in as $browserName ($browserEmail). Comparison code ${request.userCode}. Return to UseTimer."
    }

    /** What a browser does with the address the app opened: GET it (over the trusted TLS). */
    fun visit(address: String): Int {
        val connection = URL(address).openConnection() as HttpsURLConnection
        return try { connection.responseCode.also { (if (it < 400) connection.inputStream else connection.errorStream)?.use { s -> s.readBytes() } } } finally { connection.disconnect() }
    }

    override fun close() = http.close()
}
