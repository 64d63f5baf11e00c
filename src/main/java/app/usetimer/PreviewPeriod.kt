package app.usetimer

private suspend fun previewPeriod(model: TimerViewModel) {
    // Only forwards to the repository; this function changes no state itself.
    model.repository.previewPeriod()
}
