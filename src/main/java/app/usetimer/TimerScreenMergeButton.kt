/*
 * Renders the button that starts a server merge. It reads the selected entry ids and the kept id
 * from state shared with the merge list, empties the rows, and passes the repository merge call to
 * the view model's action wrapper.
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

internal class TimerScreenMergeButton(
    private val model: TimerViewModel,
    private val mergeSelected: MutableState<List<String>>,
    private val mergeKeep: MutableState<String>,
    private val mergeRows: MutableState<List<TimeEntry>>,
) {
    @Composable
    operator fun invoke() {
    // With zero or one selected id there is nothing to merge, so the button stays disabled.
    val mergeOk = mergeSelected.value.size >= 2
    // The ids and the kept id are copied into locals first, so the block given to model.action
    // uses the values read at click time rather than reading shared state whenever it runs.
    TextButton(onClick = { val ids=mergeSelected.value; val keep=mergeKeep.value; mergeRows.value = emptyList(); model.action { model.repository.mergeEntries(ids, keep) } }, enabled = mergeOk, shape = MaterialTheme.shapes.medium, modifier = Modifier.heightIn(min = 48.dp).clientFocus()) { Text(tr("מזג בשרת", "Merge on server")) }
    }
}
