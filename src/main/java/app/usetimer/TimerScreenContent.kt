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

/**
 * Each field reads and writes the caller's MutableState directly, so edits are visible to the
 * caller as they are typed.
 */
@Composable
fun TimerScreenContent(
    editText: MutableState<String>,
    editProject: MutableState<String>,
    editBillable: MutableState<Boolean>,
    state: State<AppState>,
    editStart: MutableState<String>,
    editStop: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = editText.value,
            onValueChange = { editText.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            label = { Text(tr("טקסט", "Text")) },
            colors = clientTextFieldColors(),
        )
        Choice(
            tr("פרויקט", "Project"),
            state.value.projects,
            editProject.value,
            { editProject.value = it },
            true,
        )
        // The whole row toggles billable, so tapping the label also flips it, with at least 48dp
        // of touch height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clientFocus()
                .toggleable(
                    value = editBillable.value,
                    onValueChange = { editBillable.value = it },
                    role = Role.Checkbox,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null handler leaves clicks to the row, so there is one toggle target rather than
            // two.
            Checkbox(checked = editBillable.value, onCheckedChange = null)
            Text(tr("לחיוב", "Billable"), modifier = Modifier.weight(1f))
        }
        // Start and stop times are always edited left-to-right
        val ltr = LayoutDirection.Ltr
        // Only the two time fields get the forced direction; the fields above keep the ambient
        // one.
        CompositionLocalProvider(LocalLayoutDirection provides ltr) {
            // The text is stored as typed; nothing here parses or checks the ISO value.
            OutlinedTextField(
                value = editStart.value,
                onValueChange = { editStart.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                label = { Text("ISO") },
                colors = clientTextFieldColors(),
            )
            OutlinedTextField(
                value = editStop.value,
                onValueChange = { editStop.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                label = { Text("ISO") },
                colors = clientTextFieldColors(),
            )
        }
    }
}
