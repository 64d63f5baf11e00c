/*
 * Holds one review period with its user, date range, timezone, status, version, revision, optional
 * total seconds, entries, history and action names.
 */
package app.usetimer

internal data class ReviewDetail(
    val id: String,
    val userId: String,
    val userName: String,
    val from: String,
    val to: String,
    val timezone: String,
    val status: String,
    val version: Long,
    val revision: Int,
    val lastReason: String,
    val totalSeconds: Long?,
    val entries: List<ReviewEntry>,
    val history: List<ReviewEvent>,
    val actions: List<String>,
)
