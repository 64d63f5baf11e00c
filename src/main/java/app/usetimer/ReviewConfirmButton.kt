/*
 * Confirm button for the review dialog, at least 48 dp tall. On click it first resets the shared
 * dialog key to an empty string, then passes the review suspend function, applied to the view
 * model, to model.action. The caller's content lambda supplies the label.
 */
package app.usetimer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReviewConfirmButton(
    model: TimerViewModel,
    reviewDialogState: MutableState<String>,
    review: suspend (TimerViewModel) -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    var reviewDialog by reviewDialogState
    // The key is reset before the action is launched, so it no longer names a review kind once the
    // work starts.
    TextButton(
        onClick = {
            reviewDialog = ""
            model.action { review(model) }
        },
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clientFocus(),
        shape = MaterialTheme.shapes.medium,
        content = content
    )
}
