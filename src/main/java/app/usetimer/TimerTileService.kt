/*
 * A Quick Settings tile that mirrors and drives the shared TimerRepository. When listening starts,
 * it initializes the repository and redraws from its state. A click starts a timer if none exists,
 * pauses a running one, or resumes a paused one, and then redraws.
 */
package app.usetimer

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TimerTileService : TileService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later listens and
     * clicks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * An initialize failure is ignored so the tile still draws whatever state the repository
     * holds.
     */
    override fun onStartListening() { super.onStartListening(); scope.launch { val repository = TimerRepository.get(applicationContext); runCatching { repository.initialize() }; show(repository.state.value) } }
    private fun show(state: AppState) = qsTile?.let {
        it.label = "UseTimer"
        it.subtitle = tr(if (state.timer == null) "התחל טיימר" else if (state.timer.pausedAt == null) "השהה טיימר" else "המשך טיימר", if (state.timer == null) "Start timer" else if (state.timer.pausedAt == null) "Pause timer" else "Resume timer")
        // The tile shows unavailable when secure storage is not ready or no workspace is set, even
        // if a timer exists.
        it.state = if (!state.secureReady || state.workspaceId.isBlank()) Tile.STATE_UNAVAILABLE else if (state.timer != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        it.updateTile()
    }
    /**
     * The press time is captured before launching, so pause and resume record the moment of the
     * tap. Errors are swallowed, and finally redraws the tile either way.
     */
    override fun onClick() { super.onClick(); val pressedAt = Instant.now(); scope.launch { val repository = TimerRepository.get(applicationContext); try { repository.initialize(); val current = repository.state.value.timer; if (current == null) repository.start(tr("טיימר מהאריח", "Timer from tile"), null, false) else if (current.pausedAt == null) repository.pause(pressedAt, current.id, current.version) else repository.resume(pressedAt, current.id, current.version) } catch (_: Exception) { } finally { show(repository.state.value) } } }
}
