package app.usetimer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.time.Instant

/**
 * Screen body as a composable function object that takes the caller's padding. It owns no state.
 * Every holder is passed in and read inside invoke, so a change to any of them recomposes this
 * body.
 */
class TimerScreenContent(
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
    private val reviewDialog: MutableState<String?>,
    private val reviewReason: MutableState<String>,
    private val confirmLock: MutableState<Boolean>,
    private val confirmSplits: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    // The opt-in is needed for PullToRefreshBox, which Material 3 marks experimental.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable override fun invoke(padding: PaddingValues) {
        Row(Modifier.fillMaxSize().padding(padding)) {
            // Only wide layouts get the vertical navigation here. Otherwise this row holds just
            // the content column.
            if (wide) {
                ClientNavigation(tab.intValue, { tab.intValue = it }, vertical = true)
            }
            // weight(1f) lets the column take all the width left beside the navigation.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Same busy flag as the refresh indicator below, so both can show at once.
                if (state.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Marked as a polite live region so accessibility services announce changes to the
                // status text without cutting off current speech. It is always composed, even when
                // both the error and the message are empty.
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
                    // A non-empty error takes precedence over the message. The colors above test
                    // the same condition, so text and color always switch together.
                    Text(error.value.ifEmpty { state.value.message }, Modifier.padding(12.dp))
                }
                // The update banner exists only while updateAvailable is non-null. The text below
                // uses update's toString().
                state.value.updateAvailable?.let { update ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    ) {
                        Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                            Text("Version $update is available.", Modifier.weight(1f))
                            TextButton({
                                // Opens releaseUri with ACTION_VIEW in whichever app handles that
                                // link.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, update.releaseUri.toUri())
                                )
                            }) { Text("View") }
                            // Dismissal goes through model.action like the other model calls on
                            // this screen.
                            TextButton({ model.action { model.dismissUpdateAvailability() } }) { Text("Dismiss") }
                        }
                    }
                }
                // The indicator follows the shared busy flag, so it also shows for work that a
                // pull did not start. weight(1f) gives it the height left after the progress bar
                // and any banners.
                PullToRefreshBox(
                    isRefreshing = state.value.busy,
                    onRefresh = { model.action { model.refresh() } },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                // The tab content gets plain values read from the hoisted holders, plus callbacks
                // that write those holders back. Every edit flows through here, and the next
                // recomposition passes the new value down. Callbacks such as onSaveServer,
                // onEditEntry, onSplit and onMerge read .value when they run, not when composed,
                // so they submit what the fields hold at the moment of the click. The export name
                // takes its extension from exportFormat, so "json" gives "usetimer-entries.json".
                // Import offers only JSON and iCalendar documents in the picker.
                ClientTabContent(
                    tab.intValue, model, state.value, context,
                    TabContentState(
                        description = description.value,
                        projectId = projectId.value,
                        billable = billable.value,
                        tagIds = tagIds.value,
                        manual = manual.value,
                        group = reportGroup.value,
                        project = reportProject.value,
                        reportBillable = reportBillable.value,
                        search = reportSearch.value,
                        type = reportType.value,
                        from = reportFrom.value,
                        to = reportTo.value,
                        sourceName = sourceName.value,
                        assign = assign.value,
                        cancel = cancelImport.value,
                        periodDialog = periodDialog.value,
                        dark = dark,
                        catalogResource = catalogResource.value,
                        catalogEditing = catalogEditing.value,
                        catalogName = catalogName.value,
                        catalogClient = catalogClient.value,
                        catalogColor = catalogColor.value,
                        catalogBillable = catalogBillable.value,
                        catalogDialog = catalogDialog.value,
                        discardBlocked = discardBlocked.value,
                        account = account.value,
                        now = now.value,
                        voiceConsent = voiceConsent.value,
                        editingId = editingId.value,
                        editText = editText.value,
                        editProject = editProject.value,
                        editBillable = editBillable.value,
                        editStart = editStart.value,
                        editStop = editStop.value,
                        splittingId = splittingId.value,
                        splitAt = splitAt.value,
                        deletingId = deletingId.value,
                        mergeRows = mergeRows.value,
                        mergeSelected = mergeSelected.value,
                        mergeKeep = mergeKeep.value,
                        exportFormat = exportFormat.value,
                        review = review.value,
                        reviewDialog = reviewDialog.value,
                        reviewReason = reviewReason.value,
                        confirmLock = confirmLock.value,
                        confirmSplits = confirmSplits.value,
                        settings = ClientTabContentSettings(
                            server = server.value,
                            onServer = { server.value = it },
                            onSaveServer = { rebindServer(model, context, server.value) },
                            onDark = toggleDark,
                        ),
                        dialogs = ClientTabContentDialogs(
                            onStart = { description, projectId, billable, _, manual ->
                                // Ask for notification permission once a timer has started on Android 13+.
                                if (
                                    model.beginTimer(description, projectId, billable, manual) &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        android.Manifest.permission.POST_NOTIFICATIONS,
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    // Reached only when beginTimer returned true, because && stops
                                    // there otherwise, so the version and permission checks never
                                    // run for a timer that did not start. POST_NOTIFICATIONS is a
                                    // runtime permission only from API 33, hence the SDK check.
                                    // While it stays ungranted, every successful start asks again.
                                    notifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                }
                            },
                            onManualProject = { projectId ->
                                model.action { model.persistSettings(); model.assignProject(projectId) }
                            },
                            onCreateClient = model::createClient,
                            onExport = { exportFile.launch("usetimer-entries.${exportFormat.value}") },
                            onImport = { importFile.launch(arrayOf("application/json", "text/calendar")) },
                            onEditEntry = { id, start, stop ->
                                model.action { model.saveEdit(editText.value, editProject.value, editBillable.value, id, start, stop) }
                            },
                            onSplit = { id ->
                                model.action { model.splitEntry(id, splitAt.value) }
                            },
                            onDelete = model::deleteEntry,
                            onMerge = { model.action { model.mergeEntries(mergeSelected.value, mergeKeep.value) } },
                            onCreateApp = model::createNativeApp,
                            onCreateMachine = model::createMachine,
                            onReview = model::reviewAction,
                        ),
                        filters = ClientTabContentFilters(
                            onDescription = { description.value = it },
                            onProject = { projectId.value = it },
                            onBillable = { billable.value = it },
                            onGroup = { reportGroup.value = it },
                            onProjectFilter = { reportProject.value = it },
                            onBillableFilter = { reportBillable.value = it },
                            onSearch = { reportSearch.value = it },
                            onType = { reportType.value = it },
                            onFrom = { reportFrom.value = it },
                            onTo = { reportTo.value = it },
                            onSource = { sourceName.value = it },
                            onAssign = { assign.value = it },
                            onCancelImport = { cancelImport.value = it },
                            onPeriodDialog = { periodDialog.value = it },
                            onCatalogResource = { catalogResource.value = it },
                            onCatalogEditing = { catalogEditing.value = it },
                            onCatalogName = { catalogName.value = it },
                            onCatalogClient = { catalogClient.value = it },
                            onCatalogColor = { catalogColor.value = it },
                            onCatalogBillable = { catalogBillable.value = it },
                            onCatalogDialog = { catalogDialog.value = it },
                            onDiscardBlocked = { discardBlocked.value = it },
                            onManual = { manual.value = it },
                            onTags = { tagIds.value = it },
                            onVoiceConsent = { voiceConsent.value = it },
                            onEditText = { editText.value = it },
                            onEditProject = { editProject.value = it },
                            onEditBillable = { editBillable.value = it },
                            onEditStart = { editStart.value = it },
                            onEditStop = { editStop.value = it },
                            onEditing = { editingId.value = it },
                            onSplitting = { splittingId.value = it },
                            onSplitAt = { splitAt.value = it },
                            onDeleting = { deletingId.value = it },
                            onMergeRows = { mergeRows.value = it },
                            onMergeSelected = { mergeSelected.value = it },
                            onMergeKeep = { mergeKeep.value = it },
                            onExportFormat = { exportFormat.value = it },
                            onReviewDialog = { reviewDialog.value = it },
                            onReviewReason = { reviewReason.value = it },
                            onConfirmLock = { confirmLock.value = it },
                            onConfirmSplits = { confirmSplits.value = it },
                        ),
                    ),
                    tabScrollStates,
                )
                // Declared after the tab content inside the refresh box, so it draws on top of
                // that content, pinned to the bottom-end corner.
                VoiceCommandDock(
                    Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 80.dp),
                    result = state.value.voiceTranscript,
                ) { command -> model.action { model.voiceCommand(command) } }
            }
            }
        }
    }
}
