/*
 * Renders an outlined text field whose edits go straight into the from state that
 * ManualSubmitButton later reads.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FromField(from: MutableState<String>) {
    OutlinedTextField(
        value = from.value,
        onValueChange = { from.value = it },
        label = { Text(tr("מ- (ISO)", "From (ISO)")) },
        modifier = Modifier.heightIn(min = 48.dp), colors = clientTextFieldColors()
    )
}
