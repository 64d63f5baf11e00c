/*
 * Suspends while the view model's repository runs checkFidusoSignIn; visible only inside this
 * file.
 */
package app.usetimer

private suspend fun checkFidusoSignIn(model: TimerViewModel) {
    model.repository.checkFidusoSignIn()
}
