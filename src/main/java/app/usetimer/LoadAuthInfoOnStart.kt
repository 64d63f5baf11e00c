/*
 * Loads the stored auth info by handing the repository call to the view model's action.
 */
package app.usetimer

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadAuthInfoOnStart(model: TimerViewModel) {
    model.action { model.repository.loadAuthInfo() }
}
