/*
 * Renders the editable fields of a timer entry draft: description, project, billable flag, and
 * start and stop timestamps. Each control reads its value from a MutableState owned by the caller
 * and writes every change straight back, so this composable keeps no state of its own and the
 * caller decides when to commit or discard the draft. The project options come from the shared
 * AppState and are read on each recomposition.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
internal fun TimerDraftFields(
    editText: MutableState<String>,
    editProject: MutableState<String>,
    editBillable: MutableState<Boolean>,
    state: State<AppState>,
    editStart: MutableState<String>,
    editStop: MutableState<String>,
) {
    // Fields are stacked with a fixed 8 dp gap, and each one keeps a minimum height of 48 dp so it
    // stays an adequate touch target.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = editText.value,
            onValueChange = { editText.value = it },
            label = { Text(tr("תיאור", "Description")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            colors = clientTextFieldColors(),
        )
        // The options come from state.value.projects and the current pick from editProject; a
        // selection only rewrites editProject, so nothing reaches AppState until the caller
        // commits the draft.
        Choice(
            tr("פרויקט", "Project"),
            state.value.projects,
            editProject.value,
            { editProject.value = it },
            true,
        )
        // The whole row is toggleable with Role.Checkbox, so tapping the label also flips the
        // billable flag and accessibility services treat the row as one checkbox.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus()
                .toggleable(
                    value = editBillable.value,
                    role = Role.Checkbox,
                    onValueChange = { editBillable.value = it },
                ),
        ) {
            // A null onCheckedChange leaves the Checkbox display-only, so the row's toggleable
            // stays the single handler and one tap never toggles twice.
            Checkbox(checked = editBillable.value, onCheckedChange = null)
            Text(
                tr("לחיוב", "Billable"),
                modifier = Modifier.weight(1f),
            )
        }
        // Timestamps are laid out left-to-right even in right-to-left locales
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            // The text is stored exactly as typed; this field does not parse it, so malformed
            // timestamps are kept in editStart until whoever uses the draft handles them.
            OutlinedTextField(
                value = editStart.value,
                onValueChange = { editStart.value = it },
                label = { Text(tr("התחלה (ISO‑8601)", "Start (ISO‑8601)")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = clientTextFieldColors(),
            )
            // An empty string here is a meaningful value: the label states it marks the entry as
            // still running.
            OutlinedTextField(
                value = editStop.value,
                onValueChange = { editStop.value = it },
                label = { Text(tr("סיום (ISO‑8601, ריק = פעיל)", "Stop (ISO‑8601, empty = running)")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = clientTextFieldColors(),
            )
        }
    }
}
