/*
 * Confirm button: a tap turns off the shared cancel-import flag, then passes
 * cancelImportAction(model) to model.action.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CancelImportConfirmButton(private val cancelImportState: MutableState<Boolean>, private val model: TimerViewModel) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton({
            // The flag is cleared first, in the same click, whatever the handed-off action later
            // does.
            cancelImportState.value = false
            model.action(cancelImportAction(model))
        }, Modifier.heightIn(48.dp).clientFocus(), shape = MaterialTheme.shapes.medium,
            content = { CancelImportConfirmLabel() })
    }
}
