/*
 * Shows a notice above a multi-line text field for a reviewer's reason, and marks the field as an
 * error once the text passes the length limit. The limit only flags the field; longer text is
 * still stored in the state.
 */
package app.usetimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reviewer reason input. The field is flagged as an error once the text
 * exceeds 2000 characters, counted as code points rather than UTF-16 units.
 */
@Composable
internal fun ReviewReasonField(reviewReason: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("סיבה מתועדת (חובה, עד 2000 תווים). היא תוצג לעובד ובהיסטוריה.", "Documented reason (required, up to 2000 characters). It is shown to the employee and in the history."))
    // For example, 2000 emoji stored as surrogate pairs are 4000 UTF-16 units but count as 2000,
    // so the field is not flagged.
    val reason = reviewReason.value; val tooLong = reason.codePointCount(0, reason.length) > 2000
        OutlinedTextField(
            value = reviewReason.value,
            onValueChange = { reviewReason.value = it },
            label = { Text(tr("סיבה", "Reason")) },
            isError = tooLong,
            minLines = 3, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = clientTextFieldColors()
        )
    }
}
