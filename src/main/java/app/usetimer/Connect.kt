package app.usetimer

import androidx.compose.runtime.MutableState

internal suspend fun connect(
    model: TimerViewModel,
    server: MutableState<String>,
) {
    // The field's text is sent as typed, even when it was cleared to empty text.
    model.repository.connect(server.value)
}
