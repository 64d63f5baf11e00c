/*
 * Applies reviewed dictation text to the current description. The button appears only while review
 * text is nonblank and its owning capture carries the current scope generation; on tap it rechecks
 * the capture against the repository's live state before writing.
 */
package app.usetimer

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class VoiceReviewConfirmButton(
    private val model: TimerViewModel,
    private val currentDescriptionState: MutableState<String>,
    private val voiceReviewState: MutableState<String>,
    private val voiceReviewOwnerState: MutableState<DictationCapture?>,
    private val appState: State<AppState>,
    private val messageState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var currentDescription by currentDescriptionState
        var voiceReview by voiceReviewState
        var voiceReviewOwner by voiceReviewOwnerState
        val state by appState
        var message by messageState
        if (voiceReview.isNotBlank()) {
            val owner = voiceReviewOwner
            if (owner != null && owner.generation == state.scopeGeneration) {
                val onAccept: () -> Unit = remember(model, currentDescriptionState) {
                    {
                        // Read again at click time because the owner may have changed since this
                        // composition.
                        val current = voiceReviewOwner
                        // Only apply the reviewed text if the capture still belongs to the active scope
                        val sameActiveScope = model.repository.state.value.let { current != null && it.scopeGeneration == current.generation && it.actorId == current.actor && it.workspaceId == current.workspace && it.server == current.server }
            // Only the description write depends on the check; the message, review text and owner
            // are cleared on every tap, so a capture from another actor, workspace or server is
            // discarded without being applied.
            if (sameActiveScope) currentDescription = voiceReview; message = ""; voiceReview = ""; voiceReviewOwner = null
                    }
                }
                TextButton(onClick = onAccept) { Text(tr("×", "×")) }
            }
        }
    }
}
