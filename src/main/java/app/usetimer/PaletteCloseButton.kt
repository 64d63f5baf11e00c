/*
 * Renders a Close button whose click hides the palette by clearing its shared flag and empties the
 * search text, so reopening starts with no query.
 */
package app.usetimer

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PaletteCloseButton(
    private val palette: MutableState<Boolean>,
    private val paletteSearch: MutableState<String>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember { {
                palette.value = false
                paletteSearch.value = ""
            } },
            content = { Text("Close") },
        )
    }
}
