/*
 * Holds one description with its project, tags and billable flag for reuse.
 */
package app.usetimer

data class RecentSuggestion(
    val description: String,
    val projectId: String?,
    val tagIds: List<String>,
    val billable: Boolean
)
