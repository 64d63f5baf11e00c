package app.usetimer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend fun connect(
    model: TimerViewModel,
    server: MutableState<String?>,
    state: State<AppState>,
) {
    // An edited field wins, even when it was cleared to empty text.
    model.repository.connect(server.value ?: state.value.server)
}
