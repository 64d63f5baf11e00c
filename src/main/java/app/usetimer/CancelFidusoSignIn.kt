/*
 * Builds a suspending action that calls the repository's cancelFidusoSignIn each time it is
 * invoked.
 */
package app.usetimer

internal fun fidusoCancelAction(model: TimerViewModel): suspend () -> Unit = {
    model.repository.cancelFidusoSignIn()
}
