/*
 * Holds the screen's Compose state holders and activity-result launchers, passed in from
 * TimerScreen, for use by the tab content. The top-level helpers act on that kind of state. The
 * export helpers first write a format value into a string state and then launch the
 * create-document launcher with a suggested file name, so the format is already set when the
 * picker returns. The dialog helper clears two boolean flags before it calls the view model's
 * action method.
 */
package app.usetimer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Instant

// Content of the timer screen's tabs, holding the state and launchers captured from TimerScreen.
internal class TimerTabContent(
    private val tabScrollStates: List<ScrollState>,
    private val tab: MutableIntState,
    private val model: TimerViewModel,
    private val context: Context,
    private val appState: State<AppState>,
    private val description: MutableState<String>,
    private val projectId: MutableState<String>,
    private val billable: MutableState<Boolean>,
    private val tagIds: MutableState<List<String>>,
    private val manual: MutableState<Boolean>,
    private val reportGroup: MutableState<String>,
    private val reportProject: MutableState<String>,
    private val reportBillable: MutableState<String>,
    private val reportSearch: MutableState<String>,
    private val reportType: MutableState<String>,
    private val reportFrom: MutableState<String>,
    private val reportTo: MutableState<String>,
    private val sourceName: MutableState<String>,
    private val assign: MutableState<Boolean>,
    private val importFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val cancelImport: MutableState<Boolean>,
    private val periodDialog: MutableState<Boolean>,
    private val server: MutableState<String>,
    private val dark: Boolean,
    private val toggleDark: () -> Unit,
    private val catalogResource: MutableState<String>,
    private val catalogEditing: MutableState<String>,
    private val catalogName: MutableState<String>,
    private val catalogClient: MutableState<String>,
    private val catalogColor: MutableState<String>,
    private val catalogBillable: MutableState<Boolean>,
    private val catalogDialog: MutableState<Boolean>,
    private val exportFile: ManagedActivityResultLauncher<String, Uri?>,
    private val discardBlocked: MutableState<Boolean>,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val account: State<app.usetimer.AccountScreen>,
    private val now: MutableState<Instant>,
    private val voiceConsent: MutableState<Boolean>,
    private val editingId: MutableState<String>,
    private val editText: MutableState<String>,
    private val editProject: MutableState<String>,
    private val editBillable: MutableState<Boolean>,
    private val editStart: MutableState<String>,
    private val editStop: MutableState<String>,
    private val splittingId: MutableState<String>,
    private val splitAt: MutableState<String>,
    private val deletingId: MutableState<String>,
    private val mergeRows: MutableState<List<TimeEntry>>,
    private val mergeSelected: MutableState<List<String>>,
    private val mergeKeep: MutableState<String>,
    private val exportFormat: MutableState<String>,
    private val review: State<app.usetimer.ReviewScreen>,
    private val reviewDialog: MutableState<String>,
    private val reviewReason: MutableState<String>,
    private val confirmLock: MutableState<Boolean>,
    private val confirmSplits: MutableState<Boolean>
)

/**
 * Opens a URL by sending an ACTION_VIEW intent, which the system routes to whatever installed app
 * handles that URI.
 */
internal fun openLink(context: Context, url: String) {
    // Uri.parse does not check the string. If no installed app can handle the resulting intent,
    // startActivity throws ActivityNotFoundException.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Writes the picked option into the given string state, replacing any earlier value.
 */
private fun selectOption(value: String, state: MutableState<String>) {
    state.value = value
}

// Remembers the chosen format and asks for a file to write the report to.
internal fun exportReport(format: String, launcher: ManagedActivityResultLauncher<String, Uri?>, formatState: MutableState<String>) {
    // The same format string becomes both the stored choice and the file extension. For example,
    // "csv" is stored and then used to suggest "timer-report.csv".
    formatState.value = format
    // Launching only opens the document picker. The file is written later, after the picker hands
    // back a Uri, which is null if the user cancels.
    launcher.launch("timer-report.$format")
}

// Closes both dialogs before running the action.
internal fun confirmDialogAction(model: TimerViewModel, firstDialog: MutableState<Boolean>, secondDialog: MutableState<Boolean>) {
    // Both flags are cleared before the model call, so both dialogs are hidden at the next
    // recomposition whatever the action does.
    firstDialog.value = false
    secondDialog.value = false
    model.action { previewPeriod(model) }
}

internal fun exportPendingChanges(launcher: ManagedActivityResultLauncher<String, Uri?>, formatState: MutableState<String>) {
    // The value "pending" is stored in the same state as the report formats. This lets one export
    // launcher tell a pending-changes export apart from a report export.
    formatState.value = "pending"
    // Unlike exportReport, the suggested file name is fixed and always ends in .json, whatever
    // format was chosen before.
    launcher.launch("timer-pending-changes.json")
}
