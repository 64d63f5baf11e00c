/*
 * Draws the tab navigation only in the narrow layout. The selected tab is bound to a shared
 * MutableIntState, so a choice writes straight back into the caller's state.
 */
package app.usetimer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class TimerScreenNavigation(
    private val wide: Boolean,
    private val tab: MutableIntState,
) : @Composable () -> Unit {
    @Suppress("ktlint:standard:compose-parameter-naming")
    @Composable
    override operator fun invoke() {
        // When wide is true, this draws nothing.
        if (!wide) {
            val index = tab.intValue
            // Keyed on tab, the callback stays the same across recompositions and is rebuilt only
            // for a different state object.
            val onTabSelected = remember(tab) { { next: Int -> tab.intValue = next } }

            ClientNavigation(
                tab = index,
                choose = onTabSelected,
                sidebar = false,
            )
        }
    }
}
