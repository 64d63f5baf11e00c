/*
 * Shows one line of small padded body text that reads two Compose states on each recomposition. A
 * non-empty error string takes priority over the message in the current AppState.
 */
package app.usetimer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TimerScreenMessage(
    private val error: State<String>,
    private val state: State<AppState>,
) : @Composable () -> Unit {
    @Suppress("ktlint:standard:compose-parameter-naming")
    @Composable
    override operator fun invoke() {
        Text(
            text =
                if (error.value.isNotEmpty()) {
                    error.value
                } else {
                    state.value.message
                },
            style = MaterialTheme.typography.bodySmall,
            modifier =
                Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 10.dp,
                ),
        )
    }
}
