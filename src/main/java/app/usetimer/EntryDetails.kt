/*
 * Renders one time entry as a card: a header with description, project name, local start time and
 * elapsed duration, then notes for pending or locked entries, then the entry's action buttons. The
 * card keeps no state of its own. The caller owns the edit, split, delete and merge MutableStates,
 * and they are passed unchanged to EntryActions. Reading state.value and now.value during
 * composition makes the card recompose whenever the app state or the clock changes.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * The opt-in is required because FlowRow, used for the action row below, is an experimental layout
 * API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryDetails(
    entry: TimeEntry,
    state: State<AppState>,
    now: MutableState<Instant>,
    editingId: MutableState<String>,
    editText: MutableState<String>,
    editProject: MutableState<String>,
    editBillable: MutableState<Boolean>,
    editStart: MutableState<String>,
    editStop: MutableState<String>,
    splittingId: MutableState<String>,
    splitAt: MutableState<String>,
    deletingId: MutableState<String>,
    mergeRows: MutableState<List<TimeEntry>>,
    mergeSelected: MutableState<List<String>>,
    mergeKeep: MutableState<String>
) {
    Column(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(entry.description.ifBlank { tr("ללא תיאור", "No description") }, style = MaterialTheme.typography.titleSmall)
                // If no project's id matches the entry's projectId, the no-project label is shown.
                // If ids repeat, the first match in the list wins.
                val projectName = state.value.projects.firstOrNull { it.id == entry.projectId }?.name ?: tr("ללא פרויקט", "No project")
                Text(projectName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The start time is converted with the timezone held in app state, not taken
                // as-is.
                NumericText(TimerRules.localTime(entry.start, state.value.timezone), style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
            }
            // The elapsed time is measured against now.value, so the shown duration changes
            // whenever the caller advances that clock state.
            NumericText(TimerRules.format(TimerRules.elapsed(entry, now.value)), style = MaterialTheme.typography.titleSmall)
        }
        // Both notes can appear together, and neither one hides the action row.
        if (entry.pending) Text(tr("נשמר במכשיר, ממתין לסנכרון", "Saved on this device, waiting to sync"), color = LocalClientColors.current.warning, style = MaterialTheme.typography.bodySmall)
        if (entry.locked) Text(tr("תקופה שהוגשה או אושרה: נעול לשינוי", "Submitted or approved period: locked for changes"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The actions wrap onto new lines when they don't fit the available width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            EntryActions(
                entry,
                editingId,
                editText,
                editProject,
                editBillable,
                editStart,
                editStop,
                splittingId,
                splitAt,
                state,
                deletingId,
                mergeRows,
                mergeSelected,
                mergeKeep
            )
        }
    }
}
