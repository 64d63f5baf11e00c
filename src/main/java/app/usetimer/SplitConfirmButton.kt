/*
 * Confirm button of the split panel. Clicking it clears the id of the entry being split, which
 * closes the panel, then passes splitEntry, with the split time as typed, to the model's action
 * wrapper.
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
internal fun SplitConfirmButton(
    splittingEntry: TimeEntry,
    splittingIdState: MutableState<String>,
    model: TimerViewModel,
    splitAtState: MutableState<String>,
) {
    TextButton(
        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
        shape = MaterialTheme.shapes.medium,
        onClick = {
            // Close the split panel, then split the entry in the background
            splittingIdState.value = ""
            model.action {
                // The state's value is read when the action block runs, so the text typed last is
                // used, and an empty string stands for the midpoint.
                splitEntryAt(splittingEntry, model, splitAtState)
            }
        },
    ) { Text(tr("אישור", "OK")) }
}
