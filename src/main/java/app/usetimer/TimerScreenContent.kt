/*
 * Builds the main timer screen body: an entry edit form and the screen's top-level layout. The
 * form binds each field straight to a caller-owned MutableState, so the values change as the user
 * types and nothing here parses or checks them. TimerScreenContent receives the screen's hoisted
 * holders and launchers and lays out the optional sidebar navigation, a busy bar, a status banner
 * and an update notice. It then hands every holder on to PullToRefreshContent. User actions such
 * as refresh and dismiss go through model.action rather than calling the repository directly.
 */
package app.usetimer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import java.time.Instant

/**
 * Start and stop stay raw strings, so an unfinished or malformed time can sit in editStart or
 * editStop until some caller reads it. The project options come from the current AppState
 * snapshot, so the list follows any change to state.value.projects.
 */
@Composable
fun EntryEditFields(
    editText: MutableState<String>,
    editProject: MutableState<String>,
    editBillable: MutableState<Boolean>,
    state: State<AppState>,
    editStart: MutableState<String>,
    editStop: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A minimum height of 48dp keeps each field at least the standard Material touch-target
        // size.
        OutlinedTextField(
            value = editText.value,
            onValueChange = { editText.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            label = { Text(tr("טקסט", "Text")) },
            colors = clientTextFieldColors(),
        )
        // The current selection is read from editProject and written back through the callback;
        // the list is whatever state.value.projects holds at this recomposition.
        Choice(
            tr("פרויקט", "Project"),
            state.value.projects,
            editProject.value,
            { editProject.value = it },
            true,
        )
        // The whole row is the toggle target with Role.Checkbox, so tapping the label flips the
        // value and accessibility services see a single checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clientFocus()
                .toggleable(
                    value = editBillable.value,
                    onValueChange = { editBillable.value = it },
                    role = Role.Checkbox,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange leaves the checkbox display-only, so a tap is handled once by
            // the row's toggleable and not twice.
            Checkbox(checked = editBillable.value, onCheckedChange = null)
            // Weight 1f stretches the label across the leftover width, widening the tappable area.
            Text(tr("לחיוב", "Billable"), modifier = Modifier.weight(1f))
        }
        // Start and stop times are always edited left-to-right
        // Only the two time fields get the forced direction; the fields above keep the ambient
        // one.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The two time fields share the label "ISO", so they are told apart only by order:
            // start first, stop second.
            OutlinedTextField(
                value = editStart.value,
                onValueChange = { editStart.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                label = { Text("ISO") },
                colors = clientTextFieldColors(),
            )
            OutlinedTextField(
                value = editStop.value,
                onValueChange = { editStop.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                label = { Text("ISO") },
                colors = clientTextFieldColors(),
            )
        }
    }
}

/**
 * Implements a composable function taking PaddingValues, so an instance can be passed wherever
 * such a content lambda is expected. It stores the holders themselves rather than their values, so
 * each .value read inside invoke ties recomposition to that holder. The caller owns all of the
 * holders; this class only reads them or passes them on.
 */
internal class TimerScreenContent(
    private val wide: Boolean,
    private val tab: MutableIntState,
    private val model: TimerViewModel,
    private val state: State<AppState>,
    private val error: State<String>,
    private val context: Context,
    private val tabScrollStates: List<ScrollState>,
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
    private val account: State<AccountScreen>,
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
    private val review: State<ReviewScreen>,
    private val reviewDialog: MutableState<String>,
    private val reviewReason: MutableState<String>,
    private val confirmLock: MutableState<Boolean>,
    private val confirmSplits: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    // The opt-in covers PullToRefreshBox, which is marked experimental in Material 3.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable override fun invoke(padding: PaddingValues) {
        // The incoming padding is applied to the outer row, so the sidebar and the content both
        // sit inside it.
        Row(Modifier.fillMaxSize().padding(padding)) {
            // Only wide layouts get the sidebar here; on narrow layouts this composable draws no
            // navigation of its own.
            if (wide) {
                // Picking a tab writes tab.intValue, the same holder the tab content receives
                // below.
                ClientNavigation(tab.intValue, { tab.intValue = it }, sidebar = true)
            }
            // Weight 1f gives the content column all the width the sidebar leaves, or the full
            // width when there is no sidebar.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The bar appears above the banner only while busy, so the layout below shifts
                // down by its height during work.
                if (state.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The banner is always present, and its polite live region lets screen readers
                // announce new text without interrupting speech.
                Surface(
                    Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (error.value.isNotEmpty()) {
                        MaterialTheme.colorScheme.errorContainer
                    } else {
                        MaterialTheme.colorScheme.secondaryContainer
                    },
                    contentColor = if (error.value.isNotEmpty()) {
                        MaterialTheme.colorScheme.onErrorContainer
                    } else {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    },
                ) {
                    // An error wins over the status message; for example, error "" with message
                    // "Saved" shows "Saved" on the secondary colors.
                    Text(error.value.ifEmpty { state.value.message }, Modifier.padding(12.dp))
                }
                // The notice is drawn only while updateAvailable is non-null; dismissing it
                // depends on the model clearing that value.
                state.value.updateAvailable?.let { update ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    ) {
                        Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                            // The string template prints the update object through its toString.
                            Text("Version $update is available.", Modifier.weight(1f))
                            // The release address is parsed with toUri and opened with an
                            // ACTION_VIEW intent, leaving the choice of app to the system.
                            TextButton({
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, update.releaseUri.toUri())
                                )
                            }) { Text("View") }
                            // Dismissal runs through model.action like the other user actions on
                            // this screen.
                            TextButton({ model.action { model.dismissUpdateAvailability() } }) { Text("Dismiss") }
                        }
                    }
                }
                // The refresh indicator is tied to the same busy flag as the progress bar, so it
                // stays visible until the model clears busy, and the box takes the remaining
                // height below the banners.
                PullToRefreshBox(
                    isRefreshing = state.value.busy,
                    onRefresh = { model.action { model.refresh() } },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                // The tab content gets the hoisted holders themselves: its fields write straight
                // into them, and its buttons read their values when clicked.
                PullToRefreshContent(
                    tabScrollStates, tab, model, context, state, description, projectId, billable, tagIds, manual,
                    reportGroup, reportProject, reportBillable, reportSearch, reportType, reportFrom, reportTo,
                    sourceName, assign, importFile, cancelImport, periodDialog, server, dark, toggleDark,
                    catalogResource, catalogEditing, catalogName, catalogClient, catalogColor, catalogBillable,
                    catalogDialog, exportFile, discardBlocked, notifications, account, now, voiceConsent,
                    editingId, editText, editProject, editBillable, editStart, editStop, splittingId, splitAt,
                    deletingId, mergeRows, mergeSelected, mergeKeep, exportFormat, review, reviewDialog,
                    reviewReason, confirmLock, confirmSplits,
                )
            }
            }
        }
    }
}
