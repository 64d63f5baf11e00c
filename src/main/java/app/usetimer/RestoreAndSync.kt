/*
 * Restores the removed entry by id, then runs repository synchronization.
 */
package app.usetimer

suspend fun restoreAndSync(model: TimerViewModel, removed: TimeEntry) {
    model.repository.restoreEntry(removed.id)
    model.repository.synchronize()
}
