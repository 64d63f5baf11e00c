/*
 * Submits a manual time entry from the form's shared states, then closes the form by setting
 * manual to false. The repository call and then synchronize go to model.action as one block.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ManualSubmitButton(model: TimerViewModel, description: MutableState<String>, projectId: MutableState<String>, from: MutableState<String>, to: MutableState<String>, billable: MutableState<Boolean>, tagIds: MutableState<List<String>>, manual: MutableState<Boolean>) {
    TextButton(
        onClick = {
            model.action { model.repository.manual(description.value, projectId.value.ifBlank { null }, from.value, to.value, billable.value, tagIds.value); model.repository.synchronize() }; manual.value = false
        },
        modifier = Modifier.heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium
    ) { Text(tr("הוסף", "Add")) }
}
