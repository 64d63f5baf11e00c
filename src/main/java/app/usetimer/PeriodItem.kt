/*
 * Immutable value holding one period's bounds, timezone, status, revision and reason.
 */
package app.usetimer

data class PeriodItem(
    val id: String,
    val from: String,
    val to: String,
    val timezone: String,
    val status: String,
    val revision: Int,
    val reason: String
)
