package app.usetimer

/**
 * What was on screen when dictation started: the scope (generation, actor, server, workspace),
 * the running timer's id and version, and the form's draft. A blank project is held as null.
 */
data class DictationCapture(
    val generation: Long,
    val actor: String,
    val server: String,
    val workspace: String,
    val timerId: String?,
    val timerVersion: Long?,
    val description: String,
    val project: String?,
    val billable: Boolean,
    val tagIds: List<String>,
)
