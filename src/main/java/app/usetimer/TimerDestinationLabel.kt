package app.usetimer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TimerDestinationLabel(
    private val destination: ClientDestination,
) {
    /**
     * The RowScope receiver only restricts callers; no Row modifiers are used.
     */
    @Composable
    fun RowScope.Content() {
        Text(destination.label)
    }
}
