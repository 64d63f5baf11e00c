/*
 * TimerRules normalises the server address, computes entry durations and formats times. The
 * address must be only a scheme, host and optional port. Plain HTTP is allowed only when the
 * caller permits it and the host is loopback or in a private IPv4 range.
 */
package app.usetimer

import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test

class TimerRulesTest {
    private val T = TimerRules
    private val d = "2024-05-01T"
    /**
     * Returns what server throws, or null when the address is accepted.
     */
    private fun error(value: String, privateHttp: Boolean = true) = runCatching { T.server(value, privateHttp) }.exceptionOrNull()

    @Test fun serverDropsTrailingSlash() {
        assertEquals("https://time.example.com:8443", T.server("  https://time.example.com:8443/ ", false))
        assertEquals("http://[::1]:8080", T.server("http://[::1]:8080", true))
    }

    @Test fun serverRefusesExtraParts() {
        for (bad in listOf("https://u:p@example.com", "https://example.com/api", "https://example.com?x=1", "https://example.com#f", "example.com")) {
            val e = error(bad)
            // Malformed addresses fail with a message that does not mention HTTPS, unlike refusals
            // of plain HTTP.
            assertTrue(bad, e is IllegalArgumentException && !e.message!!.contains("HTTPS"))
        }
    }

    @Test fun httpOnlyForPrivateHosts() {
        for (ok in listOf("http://localhost:8080", "http://127.0.0.1", "http://10.1.2.3", "http://192.168.0.9", "http://172.16.0.1", "http://172.31.255.255"))
            assertNull(ok, error(ok))
        // The private block is 172.16 to 172.31, so its neighbours fail. Lookalike hosts,
        // leading-zero octets and other schemes fail too.
        for (bad in listOf("http://172.32.0.1", "http://172.15.0.1", "http://192.169.0.1", "http://example.com",
            "http://10.0.0.1.example.com", "http://010.0.0.1", "ftp://localhost"))
            assertTrue(bad, error(bad)?.message.orEmpty().contains("HTTPS"))
        assertNotNull(error("http://localhost", privateHttp = false))
    }

    @Test fun secondsAndElapsed() {
        val now = Instant.parse("${d}12:00:00Z")
        assertEquals(3600L, T.seconds("${d}10:00:00Z", "${d}11:00:00Z", now))
        assertEquals(7200L, T.seconds("${d}10:00:00Z", null, now))
        // A stop before the start gives 0, not a negative duration.
        assertEquals(0L, T.seconds("${d}11:00:00Z", "${d}10:00:00Z", now))
        assertEquals(0L, T.seconds("yesterday", null, now))
        val paused = TimeEntry("e", "d", null, "${d}10:00:00Z", null, 1, false, pausedAt = "${d}10:30:00Z")
        // A paused entry counts up to the pause (30 min), not up to now.
        assertEquals(1800L, T.elapsed(paused, now))
        // A stop earlier than the pause ends it instead: 15 min.
        assertEquals(900L, T.elapsed(paused.copy(stop = "${d}10:15:00Z"), now))
    }

    @Test fun localTimeUsesEntryZoneElseFallback() {
        val paris = ZoneId.of("Europe/Paris")
        assertTrue(T.localTime("${d}12:00:00Z", "Asia/Jerusalem").matches(Regex("Wed\\w*, May 1, 2024 at 15:00")))
        // Jerusalem is UTC+3 in May, so 12:00Z shows as 15:00. An unknown or blank zone uses the
        // fallback, Paris at UTC+2.
        for (zone in listOf("No/Zone", " ")) assertTrue(T.localTime("${d}12:00:00Z", zone, paris).endsWith(", May 1, 2024 at 14:00"))
        assertEquals("later", T.localTime("later", "UTC"))
    }

    @Test fun formatPadsHoursMinutesSeconds() {
        assertEquals("01:01:01", T.format(3661))
        assertEquals("100:00:59", T.format(360_059))
        // Hours do not wrap at 24, and negative input shows zero.
        assertEquals("00:00:00", T.format(-5))
    }
}
