/*
 * Label for the review dialog's action button. The key "reopen" shows a reopen label, and any
 * other value, empty included, shows the reject-for-correction label.
 */
package app.usetimer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.ReviewDialogButton(reviewDialogState: MutableState<String>) {
    val reviewDialog by reviewDialogState
    Text(
        if (reviewDialog == "reopen") tr("פתח מחדש", "Reopen") else tr("דחה לתיקון", "Reject for correction")
    )
}
