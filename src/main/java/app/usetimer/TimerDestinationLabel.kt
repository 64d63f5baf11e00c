/*
 * Shows a destination's label as plain text; DestinationLabel wraps it in a Row because Content
 * needs a RowScope receiver.
 */
package app.usetimer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TimerDestinationLabel(
    private val destination: ClientDestination,
) {
    @Composable
    fun RowScope.Content() {
        Text(destination.label)
    }
}

@Composable
fun DestinationLabel(item: ClientDestination) = Row { with(TimerDestinationLabel(item)) { Content() } }
