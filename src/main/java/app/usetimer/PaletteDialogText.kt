/*
 * Renders a searchable list of destinations: a focused text field filters ClientDestinations by
 * label, and choosing a match writes its index into the shared tab state, hides the palette and
 * clears the query. All three pieces of state are owned by the caller and passed in, so this class
 * keeps none of its own.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class PaletteDialogText(
    private val paletteSearchState: MutableState<String>,
    private val tabState: MutableIntState,
    private val showPaletteState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val focusRequester = remember { FocusRequester() }
        // Keyed on Unit, so focus is requested once when the palette enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        var paletteSearch by paletteSearchState
        var tab by tabState
        var showPalette by showPaletteState
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            OutlinedTextField(paletteSearch, { paletteSearch = it }, Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
                label = { Text(tr("חיפוש", "Search")) },
                colors = clientTextFieldColors())
            // Matching is a case-insensitive substring test on the trimmed query; a query of only
            // spaces trims to empty, which every label contains, so all destinations are listed.
            val matches = ClientDestinations.filter { it.label.contains(paletteSearch.trim(), ignoreCase = true) }
            if (matches.isEmpty()) Text(tr("לא נמצא מסך מתאים", "No matching screen"))
            matches.forEach { item -> TextButton({ tab = item.index; showPalette = false; paletteSearch = "" }, Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)) { Text(item.label) } }
        }
    }
}
