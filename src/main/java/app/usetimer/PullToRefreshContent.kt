/*
 * Draws the scrollable body of the selected tab: time entries, reports, CSV import, period review,
 * and settings for every other index. It reads one AppState snapshot plus many MutableState
 * holders owned by the caller. Text fields and checkboxes write straight into those holders.
 * Buttons either pass the holders to an action builder whose result goes to model.action, or set a
 * boolean or string flag that the caller uses to show a dialog; no dialog is drawn here. Nearly
 * every mutating button is disabled while state.busy is true, so the UI starts one action at a
 * time.
 */
package app.usetimer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** Scrollable content of the pull-to-refresh box; shows the section of the selected tab. */
@Composable
internal fun BoxScope.PullToRefreshContent(
    tabScrollStates: List<ScrollState>,
    tab: MutableIntState,
    model: TimerViewModel,
    context: Context,
    appState: State<AppState>,
    description: MutableState<String>,
    projectId: MutableState<String>,
    billable: MutableState<Boolean>,
    tagIds: MutableState<List<String>>,
    manual: MutableState<Boolean>,
    reportGroup: MutableState<String>,
    reportProject: MutableState<String>,
    reportBillable: MutableState<String>,
    reportSearch: MutableState<String>,
    reportType: MutableState<String>,
    reportFrom: MutableState<String>,
    reportTo: MutableState<String>,
    sourceName: MutableState<String>,
    assign: MutableState<Boolean>,
    importFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cancelImport: MutableState<Boolean>,
    periodDialog: MutableState<Boolean>,
    server: MutableState<String>,
    dark: Boolean,
    toggleDark: () -> Unit,
    catalogResource: MutableState<String>,
    catalogEditing: MutableState<String>,
    catalogName: MutableState<String>,
    catalogClient: MutableState<String>,
    catalogColor: MutableState<String>,
    catalogBillable: MutableState<Boolean>,
    catalogDialog: MutableState<Boolean>,
    exportFile: ManagedActivityResultLauncher<String, Uri?>,
    discardBlocked: MutableState<Boolean>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    accountScreen: State<AccountScreen>,
    now: MutableState<Instant>,
    voiceConsent: MutableState<Boolean>,
    editingId: MutableState<String>,
    editText: MutableState<String>,
    editProject: MutableState<String>,
    editBillable: MutableState<Boolean>,
    editStart: MutableState<String>,
    editStop: MutableState<String>,
    splittingId: MutableState<String>,
    splitAt: MutableState<String>,
    deletingId: MutableState<String>,
    mergeRows: MutableState<List<TimeEntry>>,
    mergeSelected: MutableState<List<String>>,
    mergeKeep: MutableState<String>,
    exportFormat: MutableState<String>,
    review: State<ReviewScreen>,
    reviewDialog: MutableState<String>,
    reviewReason: MutableState<String>,
    confirmLock: MutableState<Boolean>,
    confirmSplits: MutableState<Boolean>,
) {
    // The delegate reads appState.value, so any new AppState recomposes this whole body; every
    // branch below uses this one snapshot.
    val state by appState
    // Each tab has its own ScrollState, so switching tabs restores that tab's scroll position.
    // tabScrollStates must hold an entry for every index tab can take, or the lookup throws.
    Column(
        Modifier.fillMaxSize().verticalScroll(tabScrollStates[tab.intValue]).padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The workspace picker sits above every tab and is hidden while the list is empty. The
        // chosen id is passed to selectWorkspaceAction rather than stored here.
        if (state.workspaces.isNotEmpty()) Choice(tr("סביבת עבודה", "Workspace"), state.workspaces, state.workspaceId, { model.action(selectWorkspaceAction(model, it)) })
        // The tabs are 0 entries, 1 reports, 2 import and 4 review. Every other index, including
        // 3, falls through to the settings branch at the end.
        when (tab.intValue) {
            0 -> {
                // A user with no workspace yet sees only the creation card. The timer, entry list
                // and deleted list are all skipped.
                if (state.needsFirstWorkspace) {
                    // accountPageUrl()?.let turns a missing URL into a null callback rather than a
                    // no-op lambda. This lets the card tell the two cases apart.
                    FirstWorkspaceCard(
                        state.busy,
                        state.secureReady,
                        { name -> model.action(createWorkspaceAction(model, name)) },
                        model.repository.accountPageUrl()?.let { url -> { openLink(context, url) } },
                    )
                } else {
                    // The access card appears in every state except SIGNED_IN. Sign-in, approve
                    // and cancel all go through model.action, so they share the same busy
                    // handling.
                    if (state.accountAccess != AccountAccess.SIGNED_IN) {
                        AccountAccessCard(
                            state.accountAccess,
                            accountScreen.value,
                            state.busy,
                            state.secureReady,
                            { model.action(fidusoSignInAction(model, context)) },
                            { model.action(fidusoApproveAction(model)) },
                            { model.action(fidusoCancelAction(model)) },
                        )
                    }
                    // NEVER_SIGNED_IN shows only the access card. Any other non-signed-in state
                    // shows the access card and the timer together, so local tracking continues
                    // while access is restored.
                    if (state.accountAccess != AccountAccess.NEVER_SIGNED_IN) {
                        // The start/stop lambda passes the live description, project, billable and
                        // tag holders to timerAction. The action therefore sees whatever the
                        // fields hold when it is tapped. The third lambda only raises the
                        // voice-consent flag.
                        TimerHero(
                            state,
                            now.value,
                            { model.action(timerAction(model, appState, description, projectId, billable, tagIds)) },
                            { model.action { pauseOrResumeAndSynchronize(model, appState) } },
                            { voiceConsent.value = true },
                        ) { TimerFields(description, appState, projectId, tagIds, billable) }
                        // This only opens the manual-entry flow by setting a flag. It stays
                        // disabled until secure storage is ready, so nothing is entered that
                        // cannot be stored.
                        OutlinedButton(
                            onClick = { manual.value = true },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                            enabled = state.secureReady,
                        ) { Text(tr("הוספה ידנית", "Add manually")) }
                        // TimeSummary gets the same now value as the timer, so running totals on
                        // screen stay consistent.
                        TimeSummary(state, now.value)
                        // The section title is always drawn, even when the list below is empty.
                        SectionTitle(tr("רשומות זמן", "Time entries"))
                        // An empty list shows a placeholder card. The grouping below then yields
                        // no days, so nothing else is drawn.
                        if (state.entries.isEmpty()) {
                            OutlinedCard(Modifier.fillMaxWidth()) {
                                Text(tr("אין רשומות עדיין", "No entries yet"), Modifier.padding(16.dp))
                            }
                        }
                        // An invalid or blank timezone id makes ZoneId.of throw. runCatching then
                        // falls back to UTC, so day grouping never crashes.
                        val zone = runCatching { ZoneId.of(state.timezone) }.getOrDefault(ZoneOffset.UTC)
                        // Entries are grouped by local day; an unparsable start keeps its raw text as the key.
                        state.entries
                            .groupBy { entry -> runCatching { Instant.parse(entry.start).atZone(zone).toLocalDate().toString() }.getOrDefault(entry.start) }
                            .forEach { (day, dayEntries) ->
                                Column(Modifier.fillMaxWidth()) {
                                    // Each day header gets that day's entries and the shared now
                                    // state, so it can total them, including a running entry.
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        color = MaterialTheme.colorScheme.surfaceVariant,
                                    ) { DayHeader(dayEntries, day, now) }
                                    // Entries inside a day keep the order of state.entries,
                                    // because groupBy appends to each group in encounter order.
                                    // Days likewise appear in order of their first entry. An entry
                                    // starting at 23:30 UTC lands under the next day in a zone two
                                    // hours ahead of UTC.
                                    Column(Modifier.fillMaxWidth()) {
                                        // Every entry row gets the same edit, split, delete and
                                        // merge holders. Which row is editing or splitting is
                                        // decided by comparing its id with editingId, splittingId
                                        // or deletingId.
                                        dayEntries.forEach { entry ->
                                            Surface(
                                                modifier = Modifier.fillMaxWidth(),
                                                shape = MaterialTheme.shapes.large,
                                                color = MaterialTheme.colorScheme.surface,
                                            ) {
                                                // EntryDetails writes the edit, split and merge drafts
                                                // into the shared holders. Only one entry's draft
                                                // exists at a time.
                                                EntryDetails(
                                                    entry, appState, now, editingId, editText, editProject, editBillable,
                                                    editStart, editStop, splittingId, splitAt, deletingId, mergeRows,
                                                    mergeSelected, mergeKeep,
                                                )
                                            }
                                            // A divider follows every entry, including the last
                                            // one of a day.
                                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                        }
                                    }
                                }
                            }
                        // The deleted section only appears when there is something to restore.
                        if (state.deletedEntries.isNotEmpty()) {
                            // Deleted entries are listed flat, not grouped by day.
                            SectionTitle(tr("רשומות שנמחקו", "Deleted entries"))
                            // Each deleted entry gets its own row with a Restore button.
                            state.deletedEntries.forEach { entry ->
                                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // take(10) keeps the first ten characters of the raw start
                                    // string, which is the date part of an ISO-8601 instant. It is
                                    // not converted to the workspace zone. A blank description is
                                    // replaced by a placeholder label.
                                    Text("${entry.description.ifBlank { tr("ללא תיאור", "No description") }} · ${entry.start.take(10)}", Modifier.weight(1f))
                                    // Restore is blocked while anything is busy and while this
                                    // entry still has a pending local change. This stops a restore
                                    // from racing its own queued operation.
                                    TextButton(
                                        onClick = { model.action { restoreAndSync(model, entry) } },
                                        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                                        enabled = !state.busy && !entry.pending,
                                        shape = MaterialTheme.shapes.medium,
                                    ) { Text(tr("שחזר", "Restore")) }
                                }
                            }
                        }
                    }
                }
            }
            // The report filters live in caller-owned holders, so they survive switching away from
            // this tab and back.
            1 -> {
                // The filters are laid out top to bottom in the order the user fills them, with
                // the Generate button last.
                SectionTitle(tr("דוחות", "Reports"))
                // Only the heading is plain text; the controls that follow each write one filter
                // holder.
                Text(tr("מסנני הדוח", "Report filters"), style = MaterialTheme.typography.titleSmall)
                // The report type chips write a fixed key (summary, detailed or weekly) into
                // reportType. A chip is selected when its key equals the current value.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("summary" to tr("סיכום", "Summary"), "detailed" to tr("מפורט", "Detailed"), "weekly" to tr("שבועי", "Weekly")).forEach { (value,label) -> FilterChip(reportType.value==value,{ reportType.value=value },{ Text(label) },modifier=Modifier.heightIn(min=48.dp).clientFocus()) } }
                // The grouping keys are passed as raw strings; EnumChoice shows them and writes
                // the chosen key back into reportGroup.
                EnumChoice(tr("קיבוץ", "Group by"), listOf("project", "client", "task", "day", "week"), reportGroup.value) { reportGroup.value = it }
                // The from-date field is forced left to right so typed dates read in the same
                // order under a right-to-left layout.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The from-date is free text here. Its format is checked only by whatever
                    // consumes reportFrom.
                    OutlinedTextField(reportFrom.value, { reportFrom.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("מתאריך", "From")) })
                }
                // The to-date field is forced left to right for the same reason as the from-date
                // field.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The to-date is also free text, stored as typed.
                    OutlinedTextField(reportTo.value, { reportTo.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("עד תאריך", "To")) })
                }
                // The report range is read in the workspace's timezone, shown here as the raw id.
                Text(tr("אזור זמן: ${state.timezone}", "Time zone: ${state.timezone}"))
                // optional = true lets the project filter be left unset, unlike the workspace
                // chooser.
                Choice(tr("פרויקט", "Project"), state.projects, reportProject.value, { reportProject.value = it }, optional = true)
                // The billing filter stores one of three literal keys, all, billable or
                // non-billable.
                EnumChoice(tr("חיוב", "Billing"), listOf("all","billable","non-billable"), reportBillable.value){ reportBillable.value=it }
                // The search text is stored as typed, with no trimming.
                OutlinedTextField(reportSearch.value, { reportSearch.value=it }, modifier=Modifier.fillMaxWidth().heightIn(min=48.dp), label={ Text(tr("חיפוש", "Search")) }, colors = clientTextFieldColors())
                // The holders themselves, not their values, go to reportGenerateAction, so every
                // filter is read when the action is built on tap. The button is disabled while
                // busy to prevent overlapping report requests.
                Button(
                    onClick={ model.action(reportGenerateAction(model, reportType, reportFrom, reportTo, reportGroup, reportProject, reportBillable, reportSearch)) },
                    modifier = Modifier.heightIn(min=48.dp).clientFocus(),
                    enabled = !state.busy,
                    shape = MaterialTheme.shapes.medium,
                ) { Text(tr("הפק דוח", "Generate report")) }
                // A clipped gradient card holds the report total. White text is used because the
                // gradient background does not follow the theme.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.extraLarge)
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF3D5CAE), Color(0xFF5347BC))),
                        )
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This label is white to stay readable on the gradient, in light and dark
                    // theme alike.
                    Text(
                        tr("סה״כ זמן מקורי בדוח", "Total original time in report"),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The total comes from state.reportSeconds and is formatted by
                    // TimerRules.format. It reflects what the server returned, not the rows shown
                    // below.
                    NumericText(TimerRules.format(state.reportSeconds), style = MaterialTheme.typography.displayMedium.copy(color = Color.White))
                    // The caption says whether the rows shown are partial or the whole server
                    // snapshot.
                    Text(
                        if (state.reportHasMore) {
                            // This partial caption goes with the Load more button shown further
                            // down.
                            tr("מוצגות שורות חלקיות מתוך תמונת השרת", "Showing some rows of the server snapshot")
                        } else {
                            // Without more pages, the rows below are the whole snapshot.
                            tr("תמונת הדוח מהשרת", "Server report snapshot")
                        },
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // With no rows, a busy state reads as loading. Otherwise it shows a prompt to
                // choose filters and generate.
                if (state.reportRows.isEmpty()) {
                    Text(
                        if (state.busy) {
                            tr("טוען דוח…", "Loading report…")
                        } else {
                            // This hint is shown whenever there are no rows and nothing is
                            // running, including before the first report.
                            tr("אין שורות להצגה. בחר מסננים ולחץ הפק דוח.", "No rows to display. Choose filters and tap Generate report.")
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Warnings are shown as raw text unless the string is exactly "[]". Any other
                // content, even an empty string, produces a Text.
                if (state.reportWarnings != "[]") Text(state.reportWarnings, color=LocalClientColors.current.warning, style=MaterialTheme.typography.bodySmall)
                // Each export format hands its name, the save-file launcher and the exportFormat
                // holder to exportReport. The format can then be recalled when the launcher
                // returns a Uri.
                Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("csv","xlsx","json").forEach { format -> OutlinedButton(onClick={ exportReport(format, exportFile, exportFormat) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), shape=MaterialTheme.shapes.medium) { Text(format) } } }
                // Load more is offered only while the server reports further rows. Like Generate,
                // it is disabled while busy.
                if (state.reportHasMore) OutlinedButton(onClick={ model.action(reportMoreAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("טען עוד", "Load more")) }
                // The rows are listed below the export and Load more controls.
                Column(Modifier.fillMaxWidth()) {
                    // Each row is shown through its toString(), so what appears depends entirely
                    // on the row type's string form.
                    state.reportRows.forEach {
                        // Rows use the same surface style as the entry list.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.surface
                        ) { Text(it.toString()) }
                        // A divider follows every row.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
            // Import is gated in steps: confirm ownership, pick a file, preview, then act on the
            // import with the actions the server allows.
            2 -> {
                // The title names the CSV format the file picker below accepts.
                SectionTitle(tr("ייבוא CSV מפורט", "Detailed CSV import"))
                // The notice states the constraints the flow enforces through the buttons below: a
                // preview before anything is written, and only the user's own entries.
                Text(tr(
                    "המקור לא ישתנה. נדרשת תצוגה מקדימה ואישור לפני כתיבה. כעת ניתן לייבא רשומות אישיות סגורות בלבד.",
                    "The source will not change. A preview and confirmation are required before anything is written. Only your own closed entries can be imported for now."
                ))
                // The guide opens in another app through an ACTION_VIEW intent.
                OutlinedButton(onClick={ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://usetimer.example/#imports"))) }, modifier = Modifier.fillMaxWidth().heightIn(min=48.dp).clientFocus()) { Text(tr("פתח הדרכה", "Open guide")) }
                // The source name is stored as typed. Nothing here requires it before picking a
                // file.
                OutlinedTextField(sourceName.value, { sourceName.value=it }, modifier = Modifier.fillMaxWidth().heightIn(min=48.dp), label={ Text(tr("שם מקור", "Source name")) }, colors = clientTextFieldColors())
                // The whole row is the toggleable target, with Role.Checkbox for accessibility.
                // The Checkbox gets onCheckedChange = null, so a tap anywhere in the 48 dp row
                // flips assign exactly once.
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(value = assign.value, role = Role.Checkbox, onValueChange = { assign.value = it }), verticalAlignment = Alignment.CenterVertically) {
                    // Passing null keeps the box from handling its own clicks, so the row above
                    // does it.
                    Checkbox(checked = assign.value, onCheckedChange = null)
                    // The label takes the rest of the row so the text wraps instead of pushing the
                    // box out.
                    Text(tr("אני מאשר שהרשומות שייכות לי", "I confirm these entries are mine"), modifier = Modifier.weight(1f))
                }
                // The picker opens only after ownership is confirmed and while idle. Three MIME
                // types are offered because CSV files are labeled differently by different
                // providers. The picked Uri is returned to the launcher's callback.
                Button(onClick={ importFile.launch(arrayOf("text/csv","text/comma-separated-values","text/plain")) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=assign.value && !state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("בחר קובץ", "Choose file")) }
                // The summary is shown only when it holds more than a blank string or the literal
                // "{}".
                if (state.importSummary.isNotBlank() && state.importSummary != "{}") { Text(state.importSummary, style=MaterialTheme.typography.bodySmall) }
                // Preview is enabled only once state.importReady is set, which the flow reaches
                // after a file has been picked.
                OutlinedButton(onClick={ model.action(importPreviewAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=state.importReady && !state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("תצוגה מקדימה", "Preview")) }
                // The title and the Refresh button sit on one source line. Refresh reloads the
                // list drawn below.
                SectionTitle(tr("ייבואים קודמים", "Previous imports")); OutlinedButton(onClick={ model.action(importHistoryAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("רענן", "Refresh")) }
                // Each past import is a full-width button. Tapping it passes that item to
                // importItemAction.
                state.importHistory.forEach { item -> TextButton(onClick={ model.action(importItemAction(model, item)) }, modifier=Modifier.fillMaxWidth().heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(item.name) } }
                // The control buttons follow state.importActions, so only transitions allowed for
                // the selected import appear.
                if ("pause" in state.importActions) OutlinedButton(onClick={ model.action(importPauseAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("השהה", "Pause")) }
                // Resume has the same gating as Pause and appears only when listed in
                // importActions.
                if ("resume" in state.importActions) OutlinedButton(onClick={ model.action(importResumeAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("המשך", "Resume")) }
                // Cancel does not call the model directly. It raises cancelImport so a
                // confirmation can come first.
                if ("cancel" in state.importActions) OutlinedButton(onClick={ cancelImport.value = true }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("בטל", "Cancel")) }
                // Reconcile, like Pause and Resume, goes straight to the model.
                if ("reconcile" in state.importActions) OutlinedButton(onClick={ model.action(importReconcileAction(model)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("יישוב", "Reconcile")) }
                // The reconciliation result is shown as raw text once it is non-blank.
                if (state.importReconciliation.isNotBlank()) Text(state.importReconciliation)
            }
            // The period review tab. Its list, dialogs and preview data come from the separate
            // review state, while busy and the pending count come from AppState.
            4 -> {
                // ReviewTab is disabled whenever either the app or the review state is loading.
                ReviewTab(
                    review.value,
                    state.busy || review.value.loading,
                    model,
                    { reviewDialog.value = "approve" },
                    { action ->
                        reviewReason.value = ""
                        // Storing the action name in reviewDialog both opens the dialog and tells
                        // it which action it is confirming.
                        reviewDialog.value = action
                    },
                )
                // Choosing a period also requires the local queue to be empty (pending == 0). The
                // review then works from data the server already has.
                OutlinedButton(
                    onClick = { periodDialog.value = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                    enabled = !state.busy && !review.value.loading && state.pending == 0,
                    shape = MaterialTheme.shapes.medium,
                ) { Text(tr("בחר תקופה", "Choose period")) }
                // allowanceText returns null when there is nothing to say. The line is then
                // omitted instead of showing blank text.
                SubmissionRules.allowanceText(review.value.allowance)?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // A missing detail passes revision -1 to firstSubmissionBlocked. That lets the
                // rule treat a period with no detail loaded as a distinct case.
                val firstSubmissionBlocked = SubmissionRules.firstSubmissionBlocked(review.value.allowance, review.value.detail?.revision ?: -1)
                // The limit message is shown only where it explains a Prepare button that is both
                // present and disabled.
                if (review.value.canPrepare && firstSubmissionBlocked) {
                    Text(SubmissionRules.limitText(review.value.allowance?.limit), color = MaterialTheme.colorScheme.error)
                }
                // Without canPrepare, neither Prepare nor the preview below is drawn.
                if (review.value.canPrepare) {
                    // confirmDialogAction also receives the two confirmation holders, so it can
                    // reset them.
                    OutlinedButton(
                        onClick = { confirmDialogAction(model, confirmLock, confirmSplits) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                        enabled = !state.busy && !review.value.loading && state.pending == 0 && !firstSubmissionBlocked,
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(tr("הכן הגשה", "Prepare submission")) }
                    // Totals, blockers and confirmations are drawn only after a preview has been
                    // prepared.
                    if (review.value.previewReady) {
                        // The preview totals are formatted with the same TimerRules.format as the
                        // timer and reports.
                        Text(tr(
                            "סה״כ להגשה: ${TimerRules.format(review.value.previewSeconds)} · ${review.value.previewEntries} רשומות",
                            "Total to submit: ${TimerRules.format(review.value.previewSeconds)} · ${review.value.previewEntries} entries"
                        ))
                        // Each blocker is shown as its own error line.
                        review.value.previewBlockers.forEach {
                            Text(tr("חוסם הגשה: $it", "Blocks submission: $it"), color = MaterialTheme.colorScheme.error)
                        }
                        // The split confirmation is asked for only when at least one entry crosses
                        // the period boundary. With zero splits, confirmSplits is never shown.
                        if (review.value.previewSplits > 0) {
                            Text(tr(
                                "רשומות שחוצות את גבול התקופה יפוצלו: ${review.value.previewSplits}",
                                "Entries that cross the period boundary will be split: ${review.value.previewSplits}"
                            ))
                            // This toggleable row uses the same whole-row pattern as the import
                            // checkbox, writing confirmSplits.
                            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(value = confirmSplits.value, role = Role.Checkbox, onValueChange = { confirmSplits.value = it }), verticalAlignment = Alignment.CenterVertically) {
                                // The box itself ignores clicks; the row above toggles
                                // confirmSplits.
                                Checkbox(checked = confirmSplits.value, onCheckedChange = null)
                                // The label takes the remaining width so it wraps under the box.
                                Text(tr("אני מאשר את פיצול הרשומות בגבול התקופה", "I confirm splitting entries at the period boundary"), modifier = Modifier.weight(1f))
                            }
                        }
                        // The lock confirmation is always required once a preview exists, whether
                        // or not anything splits.
                        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(value = confirmLock.value, role = Role.Checkbox, onValueChange = { confirmLock.value = it }), verticalAlignment = Alignment.CenterVertically) {
                            // The box itself ignores clicks; the row above toggles confirmLock.
                            Checkbox(checked = confirmLock.value, onCheckedChange = null)
                            // The label takes the remaining width so it wraps under the box.
                            Text(tr("אני מבין שההגשה נועלת את השעות בתקופה עד החלטת המאשר", "I understand that submitting locks the hours in this period until the reviewer decides"), modifier = Modifier.weight(1f))
                        }
                        // Whether submitting is allowed is decided by repository.canSubmitPeriod
                        // from the two checkbox values. The rule on which confirmations are needed
                        // stays in one place.
                        Button(
                            onClick = { model.action { submitPeriod(model, confirmLock, confirmSplits) } },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                            enabled = !state.busy && !review.value.loading && model.repository.canSubmitPeriod(confirmLock.value, confirmSplits.value),
                            shape = MaterialTheme.shapes.medium,
                        ) { Text(tr("הגש", "Submit")) }
                    }
                }
            }
            else -> {
                // Settings is the catch-all branch for every tab index not handled above.
                SectionTitle(tr("הגדרות", "Settings"))
                // The version shown is the build's version name, the same one passed to message() below.
                Text(tr("UseTimer גרסה ${BuildConfig.VERSION_NAME}", "UseTimer version ${BuildConfig.VERSION_NAME}"), style = MaterialTheme.typography.titleSmall)
                // The check is disabled while one is already CHECKING, so repeated taps cannot
                // start overlapping checks.
                OutlinedButton(
                    onClick = { model.action(checkUpdateAction(model)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                    enabled = !state.busy && state.updateCheckStatus != UpdateCheckStatus.CHECKING,
                ) { Text(tr("בדוק עדכונים", "Check for updates")) }
                // message takes the current version string and returns null when there is nothing
                // to report. The polite live region makes screen readers announce a new status
                // without interrupting.
                state.updateCheckStatus.message(BuildConfig.VERSION_NAME)?.let {
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The connection and account controls follow.
                SectionTitle(tr("חיבור וחשבון", "Connection and account"))
                // This notice describes local storage, whose readiness is reported by
                // state.secureReady.
                Text(tr(
                    "UseTimer במכשיר שלך. המידע המקומי והתור נשמרים מוצפנים גם ללא חיבור רשת.",
                    "UseTimer on your device. Local data and the queue are stored encrypted, even without a network connection."
                ))
                // The server address is forced left to right and locked while busy, so it cannot
                // change under a running connect.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The address is stored as typed and read only when Connect is tapped.
                    OutlinedTextField(server.value, { server.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text(tr("שרת", "Server")) })
                }
                // connect gets the server holder, so the address is read
                // when Connect is tapped, not while typing.
                Button(
                    onClick = { model.action { connect(model, server) } },
                    modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                    enabled = !state.busy,
                    shape = MaterialTheme.shapes.medium,
                ) { Text(tr("התחבר", "Connect")) }
                // The account name is shown only when signed in.
                Text(if (state.accountSignedIn) tr("חשבון אישי: ", "Personal account: ") + state.accountName else tr("לא מחובר לחשבון אישי", "Not signed in to a personal account"))
                // Sign-in and recovery happen in the system browser; the app keeps no password.
                Text(
                    tr(
                        "הכניסה, יצירת החשבון ושחזור החשבון מתבצעים דרך Fiduso בדפדפן המערכת. אין סיסמה מקומית באפליקציה.",
                        "Sign-in, account creation and account recovery happen through Fiduso in the system browser. The app has no local password.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // While a sign-in request waits, the comparison code is shown so the user can
                // match it with the one in the browser. Approve and Cancel replace the sign-in
                // button.
                if (accountScreen.value.fidusoPending) {
                    // The user code comes from the account screen state, not from AppState.
                    Text(tr(
                        "בקשת Fiduso ממתינה לאישור. קוד השוואה: ${accountScreen.value.fidusoUserCode}",
                        "The Fiduso request is waiting for approval. Comparison code: ${accountScreen.value.fidusoUserCode}",
                    ))
                    // The expiry line is skipped when the time is blank.
                    if (accountScreen.value.fidusoExpiresAt.isNotBlank()) Text(
                        tr("בתוקף עד ${accountScreen.value.fidusoExpiresAt}", "Valid until ${accountScreen.value.fidusoExpiresAt}"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Approve needs secure storage as well as both idle flags, because approval
                    // results in credentials being stored.
                    Button(
                        onClick = { model.action(fidusoApproveAction(model)) },
                        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                        enabled = !state.busy && !accountScreen.value.busy && state.secureReady,
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(tr("אשר", "Approve")) }
                    // Cancel has the same gating as Approve.
                    OutlinedButton(
                        onClick = { model.action(fidusoCancelAction(model)) },
                        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                        enabled = !state.busy && !accountScreen.value.busy && state.secureReady,
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(tr("בטל", "Cancel")) }
                } else if (
                    accountScreen.value.fidusoSignInAvailable &&
                    accountScreen.value.fidusoNativeAvailable
                ) {
                    // Signing in is blocked when local actions are queued and the device has never
                    // signed in. pending 3 with NEVER_SIGNED_IN disables the button, while pending
                    // 3 in any other access state leaves it enabled.
                    Button(
                        onClick = { model.action(fidusoSignInAction(model, context)) },
                        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                        enabled = !state.busy &&
                            !accountScreen.value.busy &&
                            state.secureReady &&
                            (state.pending == 0 || state.accountAccess != AccountAccess.NEVER_SIGNED_IN),
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(tr("היכנס עם Fiduso", "Sign in with Fiduso")) }
                    // The recovery hint is shown only to users who are not signed in.
                    if (!state.accountSignedIn) {
                        Text(
                            tr(
                                "לשחזור גישה, פתח את אותה כניסה בדפדפן ובחר את אפשרות השחזור שם.",
                                "To recover access, open the same sign-in in the browser and choose the recovery option there.",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else Text(
                    tr(
                        "הכניסה המרכזית של Fiduso אינה זמינה כרגע או שפרטי השרת טרם נטענו. בדוק את החיבור לשרת ונסה שוב.",
                        "Fiduso central sign-in is unavailable right now, or the server details have not loaded yet. Check the server connection and try again.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Sync requires a signed-in account and an empty local queue.
                OutlinedButton(onClick = { model.action(accountSyncAction(model)) }, modifier = Modifier.heightIn(min = 48.dp).clientFocus(), enabled = !state.busy && state.pending == 0 && state.accountSignedIn, shape = MaterialTheme.shapes.medium) {
                    Text(tr("סנכרן", "Sync"))
                }
                // The notice is turned into text by AccountForms.noticeText together with
                // passwordMinimum, and its ok flag chooses the notice style.
                accountScreen.value.notice?.let { NoticeText(AccountForms.noticeText(it, accountScreen.value.passwordMinimum), it.ok) }
                // Account creation and password reset sit beside the account controls; the reset
                // address starts from the sign-in address.
                val accountEmail = rememberSaveable { mutableStateOf("") }
                LaunchedEffect(accountScreen.value.signInEmail) { accountEmailPrefill(accountScreen, accountEmail) }
                AccountRequestCards(accountScreen.value, accountEmail.value, state.busy, model) { model.repository.accountPageUrl()?.let { openLink(context, it) } }
                // Display settings start here.
                SectionTitle(tr("תצוגה", "Display"))
                // The row ignores the new Boolean and calls toggleDark, so the caller owns the
                // theme state and dark only reflects it.
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(value = dark, role = Role.Switch, onValueChange = { toggleDark() }), verticalAlignment = Alignment.CenterVertically) {
                    // The switch ignores clicks; the row above calls toggleDark.
                    Switch(checked = dark, onCheckedChange = null)
                    // The label sits next to the switch with padding, inside the toggle row.
                    Text(tr("ערכת צבעים כהה", "Dark theme"), modifier = Modifier.padding(12.dp))
                }
                // Language settings follow.
                SectionTitle(tr("שפה", "Language"))
                // LocalActivity can be null; the chips are then disabled and their clicks do
                // nothing.
                val activity = LocalActivity.current
                // remember with no keys reads AppLocale.choice once for this composition. The
                // highlighted chip does not follow later choices until this is composed anew.
                val selectedLanguage = remember { activity?.let(AppLocale::choice) }
                // The null tag stands for following the device language. Each chip is selected
                // when its tag equals the remembered choice.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(null to tr("לפי המכשיר", "Device language"), "he" to "עברית", "en" to "English")
                        .forEach { (tag, label) ->
                            FilterChip(
                                selected = selectedLanguage == tag,
                                onClick = { activity?.let { AppLocale.choose(it, tag) } },
                                label = { Text(label) },
                                modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                                enabled = activity != null,
                            )
                        }
                }
                // Catalog management is shown only to users with state.canManageCatalog.
                if (state.canManageCatalog) {
                    // The catalog section covers projects, clients and tags.
                    SectionTitle(tr("לקוחות, פרויקטים ותגיות", "Clients, projects and tags"))
                    // catalogResource holds the key of the list on screen, and the same key picks
                    // the list from state.catalog.
                    EnumChoice(tr("סוג", "Type"), listOf("projects","clients","tags"), catalogResource.value) { catalogResource.value = it }
                    // A key missing from the catalog map gives an empty list instead of failing.
                    val items = state.catalog[catalogResource.value].orEmpty()
                    // Each item gets its own row with Edit and Delete buttons.
                    items.forEach { item ->
                        Row(Modifier.fillMaxWidth().heightIn(min=48.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Archived items stay in the list and get a suffix instead of being
                            // hidden.
                            Text(item.name + if (item.active) "" else tr(" · בארכיון", " · Archived"), Modifier.weight(1f))
                            // Edit copies every field of the item into the dialog holders before
                            // raising catalogDialog, so the dialog opens already filled. A null
                            // clientId becomes an empty string.
                            TextButton(onClick={ catalogEditing.value=item.id; catalogName.value=item.name; catalogClient.value=item.clientId.orEmpty(); catalogColor.value=item.color; catalogBillable.value=item.billable; catalogDialog.value=true }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("ערוך", "Edit")) }
                            // Delete goes straight to the model without a confirmation flag.
                            // catalogResource tells the action which list the item belongs to.
                            TextButton(onClick={ model.action(catalogDeleteAction(model, item, catalogResource)) }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("מחק", "Delete")) }
                        }
                    }
                    // Add clears every dialog holder before opening it. An empty catalogEditing is
                    // what separates a new item from an edit.
                    OutlinedButton(onClick={ catalogEditing.value=""; catalogName.value=""; catalogClient.value=""; catalogColor.value=""; catalogBillable.value=false; catalogDialog.value=true }, modifier=Modifier.heightIn(min=48.dp).clientFocus(), enabled=!state.busy, shape=MaterialTheme.shapes.medium) { Text(tr("הוסף", "Add")) }
                }
                // Storage and sync status follow.
                SectionTitle(tr("אחסון וסנכרון", "Storage and sync"))
                // The storage text follows secureReady: it names the keystore when storage is
                // ready, and otherwise says writes are refused.
                Text(
                    if (state.secureReady) {
                        // This text describes the ready storage.
                        tr(
                            "התור המקומי מוצפן באמצעות Android Keystore. אין גיבוי אוטומטי של נתוני האפליקציה.",
                            "The local queue is encrypted with Android Keystore. App data is not backed up automatically."
                        )
                    } else {
                        // This text describes the case where secure storage is unavailable.
                        tr(
                            "אחסון מאובטח אינו זמין. כתיבה אינה נופלת לטקסט גלוי.",
                            "Secure storage is unavailable. Writing never falls back to plain text."
                        )
                    },
                )
                // Exporting local changes goes through the same save-file launcher and
                // exportFormat holder as report export. It stays enabled even while busy.
                OutlinedButton(onClick = { exportPendingChanges(exportFile, exportFormat) }, modifier = Modifier.heightIn(min=48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("ייצוא", "Export")) }
                // Pending and conflict counts come straight from AppState.
                Text(tr(
                    "${state.pending} פעולות ממתינות · ${state.conflicts} דורשות הכרעה. נתונים שבקונפליקט אינם נדרסים או נמחקים אוטומטית.",
                    "${state.pending} pending actions · ${state.conflicts} need a decision. Conflicting data is never overwritten or deleted automatically."
                ))
                // Discarding is offered only when conflicts exist. The button just raises
                // discardBlocked, so confirmation happens before anything is removed.
                if (state.conflicts > 0) {
                    // The hint asks for an export before discarding.
                    Text(
                        tr(
                            "שינוי מקומי אחד או יותר דורש הכרעה. ייצא את השינויים לפני ויתור.",
                            "One or more local changes need a decision. Export the changes before discarding."
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Discard is disabled while busy, like the other mutating buttons.
                    OutlinedButton(
                        onClick = { discardBlocked.value = true },
                        modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
                        enabled = !state.busy,
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(tr("מחק", "Discard")) }
                }
                // The notification settings are the last section.
                SectionTitle(tr("התראות", "Notifications"))
                // The POST_NOTIFICATIONS runtime permission exists only from API level 33. On
                // older versions no request button is drawn because there is nothing to ask for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) OutlinedButton(onClick={ notifications.launch(Manifest.permission.POST_NOTIFICATIONS) }, modifier = Modifier.heightIn(min=48.dp).clientFocus(), shape=MaterialTheme.shapes.medium) { Text(tr("אפשר התראות", "Allow notifications")) }
                // The closing note explains that the permission is optional and lists the other
                // surfaces and when sync runs.
                Text(tr(
                    "הרשאת התראות היא אופציונלית. ניתן להוסיף Widget ואריח Quick Settings; הסנכרון מבוצע עם WorkManager ובפתיחת האפליקציה.",
                    "Notification permission is optional. You can add a widget and a Quick Settings tile; sync runs with WorkManager and when the app opens."
                ), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
