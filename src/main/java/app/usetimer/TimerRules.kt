/*
 * Validates a server address and converts ISO timestamps into elapsed seconds, local date text and
 * hh:mm:ss text. Apart from server, which throws IllegalArgumentException through require, the
 * functions do not throw on bad input. They fall back instead: 0 seconds, the raw instant string,
 * or the fallback zone.
 */
package app.usetimer

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object TimerRules {
    fun server(value: String, allowPrivateHttp: Boolean): String {
        val link = URI(value.trim())
        // Brackets are stripped because URI reports an IPv6 host as "[::1]", and the loopback
        // check below compares against "::1".
        val host = link.host?.lowercase(Locale.ROOT)?.removePrefix("[")?.removeSuffix("]")
        require(host != null && link.userInfo == null && link.rawQuery == null && link.rawFragment == null && (link.path.isNullOrEmpty() || link.path == "/")) { tr("השתמש בכתובת שרת בלי פרטי כניסה ובלי נתיב", "Use a server address without credentials or a path") }
        // A host counts as an IPv4 address only if its four numeric parts print back exactly as the host
        val numbers = host.split('.').mapNotNull(String::toIntOrNull); val ip = numbers.size == 4 && numbers.all { it in 0..255 } && numbers.joinToString(".") == host
        val isPrivate = host == "localhost" || host == "::1" || (ip && (numbers[0] == 127 || numbers[0] == 10 || numbers[0] == 192 && numbers[1] == 168 || numbers[0] == 172 && numbers[1] in 16..31))
        require(link.scheme == "https" || (link.scheme == "http" && allowPrivateHttp && isPrivate)) { tr("השתמש ב־HTTPS; HTTP מותר רק בכתובות פרטיות לפיתוח", "Use HTTPS; HTTP is allowed only for private development addresses") }
        return link.toString().trimEnd('/')
    }
    /**
     * A missing stop measures up to now. A stop before the start clamps to 0, and any unparsable
     * timestamp also gives 0.
     */
    fun seconds(start: String, stop: String? = null, now: Instant = Instant.now()) = runCatching { Duration.between(Instant.parse(start), stop?.let(Instant::parse) ?: now).seconds.coerceAtLeast(0) }.getOrDefault(0)
    /**
     * A stop time wins over a pause time. A paused entry counts only up to pausedAt, so its value
     * stays fixed while paused.
     */
    fun elapsed(entry: TimeEntry, now: Instant = Instant.now()) = seconds(entry.start, entry.stop ?: entry.pausedAt, now)
    fun localTime(instant: String, zone: String?, fallback: ZoneId = ZoneId.systemDefault()): String {
        // A blank or unknown zone id falls back instead of failing the whole format.
        val entryZone = zone?.takeIf(String::isNotBlank)?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: fallback
        return runCatching { OffsetDateTime.parse(instant).atZoneSameInstant(entryZone).format(DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy 'at' HH:mm", Locale.ROOT)) }.getOrDefault(instant)
    }
    /**
     * Hours do not wrap at 24: 90061 seconds gives "25:01:01".
     */
    fun format(seconds: Long): String { val total = seconds.coerceAtLeast(0); return String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3_600, total / 60 % 60, total % 60) }
}
