/*
 * Asks the given focus requester to take focus, from a coroutine.
 */
package app.usetimer

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestInitialFocus(focus: FocusRequester) {
    focus.requestFocus()
}
