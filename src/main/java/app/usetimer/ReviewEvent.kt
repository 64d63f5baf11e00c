/*
 * Holds one history event's action, actor, time, version and reason text.
 */
package app.usetimer

internal data class ReviewEvent(
    val action: String,
    val actor: String,
    val at: String,
    val version: Long,
    val reason: String,
)
