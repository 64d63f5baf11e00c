/*
 * Asks the repository to split an entry at the typed time text; a null entry does nothing.
 */
package app.usetimer

import androidx.compose.runtime.MutableState

internal suspend fun splitEntryAt(
    entry: TimeEntry?,
    model: TimerViewModel,
    splitAt: MutableState<String>,
) {
    entry?.let { model.repository.splitEntry(it.id, splitAt.value) }
}
