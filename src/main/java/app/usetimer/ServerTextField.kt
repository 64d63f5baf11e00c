/*
 * Shows a full-width outlined server field at least 48 dp tall, with a null local value meaning
 * unedited.
 */
package app.usetimer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ServerTextField(
    server: MutableState<String?>,
    state: State<AppState>,
) {
    // Every edit stores the whole new text, which is never null, so after one edit even an empty
    // field no longer falls back to the app state's server.
    OutlinedTextField(
        // An unedited field shows the server from the app state
        value = server.value ?: state.value.server,
        onValueChange = { server.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        label = { Text("Server") },
        colors = clientTextFieldColors(),
    )
}
