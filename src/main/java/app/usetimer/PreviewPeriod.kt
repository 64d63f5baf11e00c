/*
 * Suspends while the view model's repository runs previewPeriod, passing it no arguments.
 */
package app.usetimer

internal suspend fun previewPeriod(model: TimerViewModel) {
    model.repository.previewPeriod()
}
