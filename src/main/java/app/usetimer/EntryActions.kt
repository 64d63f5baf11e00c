/*
 * Renders the Edit, Split, Merge and Delete buttons for one time entry. None of them changes the
 * entry; each click only fills shared mutable state that the caller reads to open the matching
 * editor or dialog. Every button is disabled while the entry is locked or pending, or while the
 * app is busy.
 */
package app.usetimer

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Split and merge also stay disabled while changes are still pending sync.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.EntryActions(entry: TimeEntry, editingId: MutableState<String>, editText: MutableState<String>, editProject: MutableState<String>, editBillable: MutableState<Boolean>, editStart: MutableState<String>, editStop: MutableState<String>, splittingId: MutableState<String>, splitAt: MutableState<String>, state: State<AppState>, deletingId: MutableState<String>, mergeRows: MutableState<List<TimeEntry>>, mergeSelected: MutableState<List<String>>, mergeKeep: MutableState<String>) {
    // Copies the entry into the edit buffers, turning a null project or stop time into an empty
    // string, so the editor starts from the entry's current values.
    TextButton(onClick = { editingId.value = entry.id; editText.value = entry.description; editProject.value = entry.projectId.orEmpty(); editBillable.value = entry.billable; editStart.value = entry.start; editStop.value = entry.stop.orEmpty() }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), enabled = !entry.locked && !entry.pending && !state.value.busy, shape = MaterialTheme.shapes.medium) { Text("Edit") }
    // Clears splitAt so an earlier split time is not carried over to this entry.
    TextButton(onClick = { splittingId.value = entry.id; splitAt.value = "" }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), enabled = !entry.locked && !entry.pending && !state.value.busy && state.value.pending == 0, shape = MaterialTheme.shapes.medium) { Text("Split") }
    // Merge candidates are computed once, at click time, from the current entries and timezone.
    // The selection starts with only this entry, which is also the one kept.
    TextButton(onClick = { mergeRows.value = EntryOps.mergeCandidates(state.value.entries, entry, state.value.timezone); mergeSelected.value = listOf(entry.id); mergeKeep.value = entry.id }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), enabled = !entry.locked && !entry.pending && !state.value.busy && state.value.pending == 0, shape = MaterialTheme.shapes.medium) { Text("Merge") }
    // Only records which entry is to be deleted; nothing is removed here.
    TextButton(onClick = { deletingId.value = entry.id }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), enabled = !entry.locked && !entry.pending && !state.value.busy, shape = MaterialTheme.shapes.medium) { Text("Delete") }
}
