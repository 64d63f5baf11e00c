/*
 * Renders the edit form for one catalog entry, binding every field two-way to MutableState holders
 * passed in by the caller, so edits write straight into those states and recomposition reads them
 * back. A name field is always shown. The client choice, colour picker, billable toggle and a note
 * about rates appear only when catalogResource holds "projects". Client options are read from
 * appState at each recomposition.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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

internal class CatalogDialogText(
    private val catalogName: MutableState<String>,
    private val catalogClient: MutableState<String>,
    private val catalogBillable: MutableState<Boolean>,
    private val catalogResource: MutableState<String>,
    private val appState: State<AppState>,
    private val catalogColor: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The 48dp minimum height keeps a usable touch target, and the same minimum is used
            // for the billable row below.
            OutlinedTextField(
                value = catalogName.value,
                onValueChange = { catalogName.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                label = { Text(tr("שם", "Name")) },
                colors = clientTextFieldColors(),
            )
            // Leaving "projects" only hides these fields; catalogClient, catalogColor and
            // catalogBillable keep whatever values they already hold.
            if (catalogResource.value == "projects") {
                // A missing "clients" key gives an empty option list, and each client is reduced
                // to its id and name.
                Choice(
                    label = tr("לקוח", "Client"),
                    options = (appState.value.catalog["clients"] ?: emptyList())
                        .map { CatalogItem(it.id, it.name) },
                    selected = catalogClient.value,
                    onSelect = { catalogClient.value = it },
                    optional = true,
                )
                // The colour picker is always laid out left to right.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { ClientColorPicker(selected = catalogColor.value, onSelect = { catalogColor.value = it }) }
                // The whole row is toggleable with the Checkbox role, so tapping the label also
                // flips catalogBillable and the row is exposed as one checkbox.
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus()
                        .toggleable(value = catalogBillable.value, role = Role.Checkbox, onValueChange = { catalogBillable.value = it }),
                ) {
                    // With onCheckedChange set to null, only the row's toggleable handles the
                    // click, so a tap toggles the value once.
                    Checkbox(checked = catalogBillable.value, onCheckedChange = null)
                    // weight(1f) gives the label all the width left beside the checkbox.
                    Text(tr("לחיוב כברירת מחדל", "Billable by default"), modifier = Modifier.weight(1f))
                }
                Text(tr("תעריפים ומטבע נקבעים ב־Web.", "Rates and currency are set on the Web."), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
