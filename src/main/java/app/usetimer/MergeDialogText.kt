/*
 * Builds the body of a merge dialog: a scrollable list of time entries with checkboxes, then a
 * picker for which selected entry's details survive the merge. The selection and the kept entry
 * live in MutableState holders passed in by the caller, so whatever later reads them sees exactly
 * what this composable wrote. The selection is a list of entry ids, and the kept id is always one
 * of them, or empty when nothing is selected.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun MergeDialogText(
    mergeRowsState: MutableState<List<TimeEntry>>,
    mergeSelectedState: MutableState<List<String>>,
    mergeKeepState: MutableState<String>
) {
    // The rows are only read here; only the selection and the kept id are written back.
    val mergeRows by mergeRowsState
    var mergeSelected by mergeSelectedState
    var mergeKeep by mergeKeepState
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            tr("בחר 2 עד 50 רשומות מאותו יום. המיזוג מתבצע בשרת ודורש חיבור ותור מסונכרן.", "Select 2 to 50 entries from the same day. Merging happens on the server and needs a connection and a synced queue.")
        )
        // The checked flag is worked out again from the selection on every recomposition, so it
        // stays in step with mergeSelected.
        mergeRows.forEach { row ->
            val checked = mergeSelected.contains(row.id)
            // The whole row, at least 48 dp tall, is the click target, and locked or pending
            // entries cannot be toggled. For example, with selection [a, b] and keep b, unchecking
            // b leaves [a], so keep moves to a; unchecking a then leaves [], so keep becomes
            // empty.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clientFocus()
                    .toggleable(
                        value = checked,
                        enabled = !row.locked && !row.pending,
                        role = Role.Checkbox,
                        onValueChange = {
                            mergeSelected = if (it) mergeSelected + row.id else mergeSelected - row.id
                            // The entry whose details are kept must stay among the selected ones.
                            if (!mergeSelected.contains(mergeKeep)) mergeKeep = mergeSelected.firstOrNull().orEmpty()
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange is null because the row's toggleable already handles the tap, so
                // the checkbox only shows the state.
                Checkbox(checked = checked, onCheckedChange = null)
                // A blank description is replaced by a placeholder, followed by the entry's
                // start-to-stop duration as formatted by TimerRules.
                Text(
                    "${row.description.ifBlank { tr("ללא תיאור", "No description") }} · ${TimerRules.format(TimerRules.seconds(row.start, row.stop))}",
                    Modifier.weight(1f)
                )
            }
        }
        // Only selected rows are offered, in list order, so the kept choice can only point at a
        // selected entry.
        Choice(
            tr("הפרטים יילקחו מ", "Keep details from"),
            mergeRows.filter { mergeSelected.contains(it.id) }.map { CatalogItem(it.id, it.description.ifBlank { tr("ללא תיאור", "No description") }) },
            mergeKeep,
            { mergeKeep = it })
    }
}
