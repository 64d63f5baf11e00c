/*
 * An immutable value for one time entry, whose trailing fields default to false, null, empty or ""
 * so callers may omit them.
 */
package app.usetimer

data class TimeEntry(
    val id: String, val description: String, val projectId: String?, val start: String, val stop: String?,
    val version: Long, val billable: Boolean, val pending: Boolean = false, val deleted: Boolean = false,
    val workspaceId: String = "", val locked: Boolean = false, val taskId: String? = null, val mergedInto: String? = null,
    val pausedAt: String? = null, val tagIds: List<String> = emptyList()
)
