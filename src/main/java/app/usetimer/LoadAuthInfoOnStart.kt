package app.usetimer

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadAuthInfoOnStart(model: TimerViewModel) {
    // The repository call runs inside model.action rather than directly on this scope.
    model.action { model.repository.loadAuthInfo() }
}
