/*
 * Dismiss button for the review dialog: it only resets the shared dialog key to an empty string
 * and runs no action. It keeps the same 48 dp minimum height, focus modifier and medium shape as
 * the confirm button.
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
internal fun ReviewDismissButton(
    reviewDialogState: MutableState<String>,
    content: @Composable RowScope.() -> Unit
) {
    var reviewDialog by reviewDialogState
    // The label comes from the caller's RowScope content lambda.
    TextButton(
        onClick = { reviewDialog = "" },
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clientFocus(),
        shape = MaterialTheme.shapes.medium,
        content = content
    )
}
