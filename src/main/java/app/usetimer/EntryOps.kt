package app.usetimer

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

object EntryOps {
    /**
     * The entries that may be merged with [entry]: those starting on its local day in [timezone]
     * (UTC when the id is invalid), deleted ones left out, in list order. An entry whose start
     * cannot be parsed is offered alone.
     */
    fun mergeCandidates(entries: List<TimeEntry>, entry: TimeEntry, timezone: String): List<TimeEntry> {
        val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneOffset.UTC)
        fun day(row: TimeEntry) = runCatching { Instant.parse(row.start).atZone(zone).toLocalDate() }.getOrNull()
        val target = day(entry) ?: return listOf(entry)
        return entries.filter { !it.deleted && day(it) == target }
    }
}
