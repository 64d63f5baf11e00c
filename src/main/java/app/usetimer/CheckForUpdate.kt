package app.usetimer

private suspend fun checkForUpdate(model: TimerViewModel) {
    // Always passes true; what the flag means is set by the repository.
    model.repository.checkForUpdate(true)
}
