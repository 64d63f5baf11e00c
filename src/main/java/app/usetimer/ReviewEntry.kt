/*
 * Holds one reviewed entry's description, start text and duration in seconds.
 */
package app.usetimer

internal data class ReviewEntry(
    val description: String,
    val start: String,
    val seconds: Long,
)
