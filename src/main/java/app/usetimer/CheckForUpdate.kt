/*
 * Builds a suspending action that calls the repository's checkForUpdate with true on each run.
 */
package app.usetimer

internal fun checkUpdateAction(model: TimerViewModel): suspend () -> Unit = {
    model.repository.checkForUpdate(true)
}
