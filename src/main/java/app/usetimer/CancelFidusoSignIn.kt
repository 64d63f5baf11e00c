package app.usetimer

private suspend fun cancelFidusoSignIn(model: TimerViewModel) {
    // Only the repository is told; this function resets no state itself.
    model.repository.cancelFidusoSignIn()
}
