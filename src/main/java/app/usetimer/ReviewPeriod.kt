/*
 * Holds one review period's id, user name, range, timezone and status.
 */
package app.usetimer

internal data class ReviewPeriod(
    val id: String,
    val userName: String,
    val from: String,
    val to: String,
    val timezone: String,
    val status: String,
)
