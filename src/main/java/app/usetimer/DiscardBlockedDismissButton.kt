/*
 * Dismiss counterpart for discard-blocked: a tap only writes false to the shared flag and never
 * calls the model or repository.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DiscardBlockedDismissButton(private val discardBlockedState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Uses the same 48dp minimum height, focus modifier and medium shape as
        // DiscardBlockedConfirmButton.
        TextButton({ discardBlockedState.value = false },
            Modifier.heightIn(48.dp).clientFocus(),
            shape = MaterialTheme.shapes.medium, content = { DiscardBlockedDismissLabel() })
    }
}
