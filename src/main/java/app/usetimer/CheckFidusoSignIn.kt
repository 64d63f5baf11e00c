/*
 * Builds a suspending action that calls the repository's checkFidusoSignIn whenever it is invoked.
 */
package app.usetimer

internal fun fidusoApproveAction(model: TimerViewModel): suspend () -> Unit = {
    model.repository.checkFidusoSignIn()
}
