/*
 * Lists the entries offered for merging as checkbox rows, followed by a choice of which selected
 * entry supplies the kept details. Selected ids and the kept id are MutableState shared with the
 * merge button, which reads them when it merges. The rows come from mergeRows, which both the keep
 * and merge buttons empty.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

internal class TimerScreenMergeList(
    private val mergeRows: MutableState<List<TimeEntry>>,
    private val mergeSelected: MutableState<List<String>>,
    private val mergeKeep: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
    // The column scrolls, so a long list of rows stays reachable.
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("בחר 2 עד 50 רשומות מאותו יום. המיזוג מתבצע בשרת ודורש חיבור ותור מסונכרן.", "Select 2 to 50 entries from the same day. Merging happens on the server and needs a connection and a synced queue."))
        mergeRows.value.forEach { entry ->
            val checked = entry.id in mergeSelected.value
            // Locked or pending entries cannot be toggled. Checking adds the id and unchecking
            // removes it. If the kept id is then no longer selected, it falls back to the first
            // selected id, or to an empty string when none remain. Example: selected [a, b] with a
            // kept, uncheck a: selected becomes [b] and b is kept.
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(checked, enabled = !entry.locked && !entry.pending, role = Role.Checkbox, onValueChange = { mergeSelected.value = if (it) mergeSelected.value+entry.id else mergeSelected.value-entry.id; if (mergeKeep.value !in mergeSelected.value) mergeKeep.value = mergeSelected.value.firstOrNull() ?: "" }), verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, null); Text("${entry.description.ifBlank { tr("ללא תיאור", "No description") }} · ${TimerRules.format(TimerRules.seconds(entry.start, entry.stop))}", Modifier.weight(1f)) }
        }
        // The options are only the selected rows, in row order, labelled the same way as the rows.
        // Picking one sets the kept id.
        Choice(tr("הפרטים יילקחו מ", "Keep details from"), mergeRows.value.filter { it.id in mergeSelected.value }.map { CatalogItem(it.id, it.description.ifBlank { tr("ללא תיאור", "No description") }) }, mergeKeep.value, { mergeKeep.value = it })
    }
    }
}
