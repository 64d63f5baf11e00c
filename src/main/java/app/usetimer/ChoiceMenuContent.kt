/*
 * Fills a dropdown menu with one entry per catalog item, in list order, preceded by a "None" entry
 * when allowNone is set. Clicking an entry hands its id to choose and then closes the menu through
 * the shared expanded flag.
 */
package app.usetimer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChoiceMenuContent(
    private val allowNone: Boolean,
    private val choose: (String) -> Unit,
    private val items: List<CatalogItem>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (allowNone) {
            DropdownMenuItem(
                text = { Text("None") },
                onClick = remember(choose) { {
                    // "None" is reported as an empty id.
                    choose("")
                    expanded.value = false
                } },
            )
        }
        items.forEach { item ->
            DropdownMenuItem(
                text = { ChoiceItemLabel(item) },
                onClick = remember(choose, item) { {
                    choose(item.id)
                    expanded.value = false
                } },
            )
        }
    }
}
