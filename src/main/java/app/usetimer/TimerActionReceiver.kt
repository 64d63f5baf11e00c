package app.usetimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the START, STOP, PAUSE and RESUME taps of the notification and widget (PlatformSurfaces).
 * A pause, resume or stop tap carries the entry id and version it was drawn for, so the repository
 * refuses it once the timer has changed.
 */
class TimerActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pressedAt = Instant.now()
        val id = intent.getStringExtra("entry_id")
        val version = if (intent.hasExtra("version")) intent.getLongExtra("version", 0) else null
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            try {
                val repository = TimerRepository.get(context.applicationContext)
                // A refused tap (for example a stale version) changes nothing, and the change of
                // an accepted one is synced at once.
                runCatching {
                    repository.initialize()
                    when (intent.action) {
                        "app.usetimer.START" -> repository.start(tr("טיימר מהווידג'ט", "Timer from widget"), null, false)
                        "app.usetimer.STOP" -> repository.stop(pressedAt, id, version)
                        "app.usetimer.PAUSE" -> repository.pause(pressedAt, id, version)
                        "app.usetimer.RESUME" -> repository.resume(pressedAt, id, version)
                    }
                    repository.synchronize()
                }
                // Redrawn either way, so a stale control shows the timer as it now is.
                PlatformSurfaces.update(context, repository.state.value)
            } finally {
                pending.finish()
            }
        }
    }
}
