/*
 * Cancel button of the split panel: it only clears the splitting entry id, closing the panel
 * without calling the model, so no split happens and the typed split time is left untouched.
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
internal fun SplitCancelButton(
    splittingIdState: MutableState<String>,
) {
    TextButton(
        onClick = { splittingIdState.value = "" },
        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
        shape = MaterialTheme.shapes.medium,
    ) { Text(tr("ביטול", "Cancel")) }
}
