/*
 * Confirm button for the period dialog. A click sets periodDialog to false to close the dialog,
 * then builds an action from the model and the current periodFrom and periodTo text and passes it
 * to model.action.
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

internal class PeriodConfirmButton(
    private val periodDialog: MutableState<Boolean>,
    private val model: TimerViewModel,
    private val periodFrom: MutableState<String>,
    private val periodTo: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
            onClick = { periodDialog.value = false; model.action(periodAction(model, periodFrom, periodTo)) },
            shape = MaterialTheme.shapes.medium,
            content = { Text(tr("אישור", "OK")) },
        )
    }
}
