/*
 * Save button: a tap hands model.action a lambda that stores the edit fields for entry.id, clears
 * the editing id, then synchronizes.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EditSaveButton(private val entry: TimeEntry?, private val model: TimerViewModel, private val editTextState: MutableState<String>, private val editProjectState: MutableState<String>, private val editBillableState: MutableState<Boolean>, private val editStartState: MutableState<String>, private val editStopState: MutableState<String>, private val editingIdState: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        TextButton({
            // Field states are read when this lambda runs, not at composition.
            model.action {
                // With no entry, nothing is saved and the editing id stays as it is.
                if (entry == null) {
                    return@action
                }
                // A blank project is passed on as no project
                model.repository.editEntry(entry.id, editTextState.value, editProjectState.value.takeUnless { it.isBlank() }, editBillableState.value, editStartState.value, editStopState.value)
                // Reached only if editEntry returns; a throw skips this and synchronize.
                editingIdState.value = ""
                // Runs after the edit is stored and the editing id cleared.
                model.repository.synchronize()
            }
        }, Modifier.heightIn(48.dp).clientFocus(), shape = MaterialTheme.shapes.medium,
            content = { EditSaveLabel() })
    }
}
