/*
 * Text field for the time at which an entry is split, bound to a state the caller owns so the
 * confirm button reads the same value. The input is kept as typed, and the label states that an
 * empty value means the midpoint.
 */
package app.usetimer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SplitAtField(
    splitAtState: MutableState<String>,
) {
    OutlinedTextField(
        value = splitAtState.value,
        onValueChange = { splitAtState.value = it },
        label = { Text(tr("חיתוך (ISO‑8601, ריק = אמצע)", "Split at (ISO‑8601, empty = midpoint)")) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        colors = clientTextFieldColors(),
    )
}
