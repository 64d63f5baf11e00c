/*
 * Cancel button for the voice consent prompt; tapping it sets the shared hasCompletedVoiceConsent
 * flag to false.
 */
package app.usetimer

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class VoiceConsentDismissButton(
    private val hasCompletedVoiceConsentState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        var hasCompletedVoiceConsent by hasCompletedVoiceConsentState
        // Remembered without keys, since the state holder is fixed for this instance and read
        // through the delegate.
        val onDismiss = remember { { hasCompletedVoiceConsent = false } }
        TextButton(onClick = onDismiss) {
            Text(tr("ביטול", "Cancel"))
        }
    }
}
