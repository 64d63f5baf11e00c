/*
 * Cancel button for editing: a tap writes an empty string to the shared editing-id state and saves
 * nothing, since it holds no model or repository.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EditCancelButton(private val editingIdState: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton({ editingIdState.value = "" }, Modifier.heightIn(48.dp).clientFocus(),
            shape = MaterialTheme.shapes.medium, content = { EditCancelLabel() })
    }
}
