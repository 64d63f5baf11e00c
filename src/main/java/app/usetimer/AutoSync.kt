/*
 * Claims the shared gate with the monotonic clock, runs the repository sync, and always releases
 * the gate with its result, so any exception counts as a failed run.
 */
package app.usetimer

import android.content.Context
import android.os.SystemClock

import java.util.concurrent.CancellationException

/**
 * App-wide auto-sync entry point. Runs a repository synchronization whenever [gate] allows it,
 * whatever the [SyncTrigger], and reports the outcome back to the gate.
 */
object AutoSync {
    val gate = SyncGate()

    suspend fun run(context: Context, trigger: SyncTrigger) {
        if (!gate.tryBegin(SystemClock.elapsedRealtime())) return
        try {
            val repo = TimerRepository.get(context.applicationContext)
            gate.finish(repo.synchronize())
        } catch (e: CancellationException) {
            gate.finish(false)
            throw e
        } catch (e: Exception) {
            gate.finish(false)
        }
    }
}
