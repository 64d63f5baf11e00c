/*
 * Pauses the timer when it has no pausedAt and otherwise resumes it, passing its id and version,
 * then synchronizes the repository.
 */
package app.usetimer

import androidx.compose.runtime.State

internal suspend fun pauseOrResumeAndSynchronize(model: TimerViewModel, state: State<AppState>) {
    if (state.value.timer?.pausedAt == null) {
        model.repository.pause(id = state.value.timer?.id, version = state.value.timer?.version)
    } else {
        model.repository.resume(id = state.value.timer?.id, version = state.value.timer?.version)
    }
    model.repository.synchronize()
}
