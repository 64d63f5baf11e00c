/*
 * Builds up to limit quick-start suggestions from non-deleted entries that have a description,
 * ordered by start descending. It keeps one per trimmed, case-insensitive description, and limit
 * is clamped to 0–20.
 */
package app.usetimer

object RecentSuggestions {
    fun from(entries: List<TimeEntry>, limit: Int = 5): List<RecentSuggestion> =
        entries.asSequence()
            .filter { !it.description.isNullOrBlank() && !it.deleted }
            .sortedByDescending { it.start }
            .distinctBy { it.description.trim().lowercase() }
            .take(limit.coerceIn(0, 20))
            .map { RecentSuggestion(it.description.trim(), it.projectId, it.tagIds, it.billable) }
            .toList()
}
