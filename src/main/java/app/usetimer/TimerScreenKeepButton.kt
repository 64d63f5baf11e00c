/*
 * Renders a button that empties the shared mergeRows state, so the merge list built from those
 * rows has nothing left to show and no merge request is sent.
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

internal class TimerScreenKeepButton(
    private val mergeRows: MutableState<List<TimeEntry>>,
) {
    @Composable
    operator fun invoke() {
    // Only the rows are cleared; the selected ids and the kept id are left as they are.
    TextButton(onClick = { mergeRows.value = emptyList() }, shape = MaterialTheme.shapes.medium, modifier = Modifier.heightIn(min = 48.dp).clientFocus()) { Text(tr("שמור בלי מיזוג", "Keep without merge")) }
    }
}
