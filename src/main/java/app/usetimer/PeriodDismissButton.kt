/*
 * Cancel button for the period dialog. It only sets periodDialog to false, leaving periodFrom and
 * periodTo unchanged and sending nothing to any model.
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

internal class PeriodDismissButton(
    private val periodDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Uses the same minimum height, focus modifier and shape as the confirm button.
        TextButton(
            modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
            onClick = { periodDialog.value = false },
            shape = MaterialTheme.shapes.medium,
            content = { Text(tr("ביטול", "Cancel")) },
        )
    }
}
