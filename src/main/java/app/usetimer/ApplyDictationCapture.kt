package app.usetimer

import androidx.compose.runtime.MutableState

/**
 * Writes a dictated transcript into the repository and the visible form. On failure it may keep
 * the transcript for review, and it always rethrows the error.
 */
internal suspend fun applyDictationCapture(
    model: TimerViewModel,
    captured: DictationCapture,
    value: String,
    description: MutableState<String>,
    project: MutableState<String>,
    billablePreference: MutableState<Boolean>,
    tags: MutableState<List<String>>,
    reviewed: MutableState<DictationCapture?>,
    review: MutableState<String>,
    notice: MutableState<String>
) {
    try {
        // The repository applies the transcript only while the form still
        // matches the draft that was captured when dictation started.
        model.repository.applyDictation(captured, value) {
            // Tags compare as sets, so a reordered or duplicated tag list still matches. A blank
            // project matches a captured null project.
            description.value == captured.description &&
                project.value.ifBlank { null } == captured.project &&
                billablePreference.value == captured.billable &&
                tags.value.toSet() == captured.tagIds.toSet()
        }
        // The visible description is only replaced while the form still
        // matches the captured draft.
        if (description.value == captured.description &&
            project.value.ifBlank { null } == captured.project &&
            billablePreference.value == captured.billable &&
            tags.value.toSet() == captured.tagIds.toSet()
        ) description.value = value
        // If synchronize throws, the description may already show the transcript while the catch
        // path also keeps it for review.
        model.repository.synchronize()
    } catch (error: Exception) {
        // When the failure happened in the capture's own scope, keep the
        // transcript for review instead of applying it.
        if (model.repository.state.value.scopeGeneration == captured.generation &&
            model.repository.state.value.actorId == captured.actor &&
            model.repository.state.value.workspaceId == captured.workspace &&
            model.repository.state.value.server == captured.server
        ) {
            reviewed.value = captured
            review.value = value
            notice.value = tr(
                "התמלול נשמר לבדיקה; הוא לא הוחל אוטומטית.",
                "The transcript was kept for review; it was not applied automatically."
            )
        }
        // The error is rethrown even after the review copy is kept, so the caller still sees the
        // failure.
        throw error
    }
}
