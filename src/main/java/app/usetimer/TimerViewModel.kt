/*
 * Exposes the repository's app state plus a single error message to the UI. Every operation goes
 * through action, which runs it in viewModelScope and turns a thrown exception into a user
 * message. The startup steps share one action, so they run in order and a failure stops the
 * remaining steps.
 */
package app.usetimer

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TimerViewModel(application: Application) : AndroidViewModel(application) {
  val repository = TimerRepository.get(application)
  val state: StateFlow<AppState> = repository.state
  private val errorState = MutableStateFlow("")
  val error = errorState.asStateFlow()

  init {
    // If initialize throws, periodic sync, the launch sync and the update check are all skipped.
    action {
      repository.initialize()
      repository.ensurePeriodicSync()
      AutoSync.run(application, SyncTrigger.LAUNCH)
      repository.checkForUpdate()
    }
  }

  fun action(block: suspend () -> Unit) {
    viewModelScope.launch {
      // Clearing first means a new action hides the previous error even before it finishes.
      errorState.value = ""
      try {
        block()
      } catch (e: Exception) {
        // The app's own refusals (require/check) carry their user text as the message.
        errorState.value = AccountForms.userMessage(
          e,
          (e as? IllegalArgumentException ?: e as? IllegalStateException)?.message
            ?: tr("הפעולה לא הושלמה; הנתונים לא נמחקו", "The action was not completed; no data was discarded")
        )
      }
    }
  }

  // Pull to refresh runs the same sync as the top bar's Sync button.
  suspend fun refresh() = repository.synchronize()

  fun dismissUpdateAvailability() = repository.dismissUpdate()
}
