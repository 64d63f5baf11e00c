/*
 * Dismiss counterpart of the cancel-import confirm button: a tap only sets the shared flag to
 * false and starts no model action, with the same 48dp height floor and medium shape.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds only the flag, so this button cannot reach the model.
 */
internal class CancelImportDismissButton(private val cancelImportState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton({ cancelImportState.value = false },
            Modifier.heightIn(48.dp).clientFocus(),
            shape = MaterialTheme.shapes.medium, content = { CancelImportDismissLabel() })
    }
}
