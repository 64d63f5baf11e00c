/*
 * Draws a dismiss button that only sets the caller's manual flag to false. No other state is
 * touched, so any values already typed into the form stay in their own states.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ManualDismissButton(manual: MutableState<Boolean>) {
    TextButton(onClick = { manual.value = false }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("ביטול", "Dismiss")) }
}
