/*
 * Confirm button for discarding blocked items: a tap turns off the shared discard-blocked flag,
 * then passes model.action a lambda that calls repository.discardBlocked().
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DiscardBlockedConfirmButton(private val discardBlockedState: MutableState<Boolean>, private val model: TimerViewModel) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton({
            discardBlockedState.value = false
            // The flag is already false by this point, even if discardBlocked later throws.
            model.action { model.repository.discardBlocked() }
        }, Modifier.heightIn(48.dp).clientFocus(), shape = MaterialTheme.shapes.medium,
            content = { DiscardBlockedConfirmLabel() })
    }
}
