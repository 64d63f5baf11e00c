/*
 * Starts a speech-recognition request once voice consent is confirmed. Before launching, it
 * snapshots the current scope, timer and draft entry fields into a DictationCapture held in shared
 * state, so the result handling can later compare it with the scope then active. If no recognizer
 * exists, the snapshot is dropped and a message is set instead.
 */
package app.usetimer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class VoiceConsentConfirmButton(
    private val appState: State<AppState>,
    private val currentDescriptionState: MutableState<String>,
    private val currentProjectIdState: MutableState<String>,
    private val currentBillableState: MutableState<Boolean>,
    private val currentTagIdsState: MutableState<List<String>>,
    private val dictation: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val hasCompletedVoiceConsentState: MutableState<Boolean>,
    private val voiceCaptureContextState: MutableState<DictationCapture?>,
    private val messageState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        var hasCompletedVoiceConsent by hasCompletedVoiceConsentState
        val state by appState
        var currentDescription by currentDescriptionState
        var currentProjectId by currentProjectIdState
        var currentBillable by currentBillableState
        var currentTagIds by currentTagIdsState
        var voiceCaptureContext by voiceCaptureContextState
        var message by messageState
        // The lambda is rebuilt only when these state holders or the launcher change; the
        // delegated values inside it are read at click time, so the snapshot reflects the state
        // current when tapped.
        val onClick: () -> Unit = remember(appState, currentDescriptionState, currentProjectIdState, currentBillableState, currentTagIdsState, dictation) {
            {
                hasCompletedVoiceConsent = false
                // A blank project id is stored as null, and with no running timer both the timer
                // id and version are null.
                voiceCaptureContext = DictationCapture(state.scopeGeneration, state.actorId, state.server, state.workspaceId, state.timer?.id, state.timer?.version, currentDescription, currentProjectId.ifBlank { null }, currentBillable, currentTagIds)
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, tr("he-IL", "en-US")).putExtra(RecognizerIntent.EXTRA_PROMPT, tr("על מה עובדים?", "What are you working on?"))
                // Clearing the capture on failure leaves no snapshot waiting for a result that
                // will never arrive.
                try { dictation.launch(intent) } catch (_: ActivityNotFoundException) { voiceCaptureContext = null; message = tr("זיהוי דיבור אינו זמין במכשיר הזה.", "Speech recognition is not available on this device.") }
            }
        }
        // Disabled while busy, and until both the actor and workspace ids are set.
        TextButton(onClick, enabled = !state.busy && state.actorId.isNotBlank() && state.workspaceId.isNotBlank()) { Text(tr("🎤", "🎤")) }
    }
}
