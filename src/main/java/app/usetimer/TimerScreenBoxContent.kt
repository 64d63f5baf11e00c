/*
 * Lays out the timer screen: the product mark and a sync notice in the top bar, a search button, a
 * row of tabs and the chosen tab's page. The class keeps no state of its own. Form drafts, report
 * filters, catalog fields and dialog flags live in state objects that the caller owns and passes
 * to the constructor, and invoke hands many of them down to the page composables. Control runs
 * through tabState: a tab tap writes its index, and the crossfade reads that index to choose both
 * the page and its scroll state. A lock confirmation from setup or settings is reported by writing
 * confirmLockState.
 */
package app.usetimer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.time.Instant

// Content of the timer screen's BoxWithConstraints: top bar, tab bar and the
// selected tab's page.
internal class TimerScreenBoxContent(
    private val model: TimerViewModel,
    private val paletteState: MutableState<Boolean>,
    private val appState: State<AppState>,
    private val tabState: MutableIntState,
    private val errorState: State<String>,
    private val context: Context,
    private val tabScrollStates: List<ScrollState>,
    private val descriptionState: MutableState<String>,
    private val projectIdState: MutableState<String>,
    private val billableState: MutableState<Boolean>,
    private val tagIdsState: MutableState<List<String>>,
    private val manualState: MutableState<Boolean>,
    private val reportGroupState: MutableState<String>,
    private val reportProjectState: MutableState<String>,
    private val reportBillableState: MutableState<String>,
    private val reportSearchState: MutableState<String>,
    private val reportTypeState: MutableState<String>,
    private val reportFromState: MutableState<String>,
    private val reportToState: MutableState<String>,
    private val sourceNameState: MutableState<String>,
    private val assignState: MutableState<Boolean>,
    private val importFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val cancelImportState: MutableState<Boolean>,
    private val periodDialogState: MutableState<Boolean>,
    private val serverState: MutableState<String>,
    private val dark: Boolean,
    private val toggleDark: () -> Unit,
    private val catalogResourceState: MutableState<String>,
    private val catalogEditingState: MutableState<String>,
    private val catalogNameState: MutableState<String>,
    private val catalogClientState: MutableState<String>,
    private val catalogColorState: MutableState<String>,
    private val catalogBillableState: MutableState<Boolean>,
    private val catalogDialogState: MutableState<Boolean>,
    private val exportFile: ManagedActivityResultLauncher<String, Uri?>,
    private val discardBlockedState: MutableState<Boolean>,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val accountState: State<AccountScreen>,
    private val nowState: MutableState<Instant>,
    private val voiceConsentState: MutableState<Boolean>,
    private val editingIdState: MutableState<String?>,
    private val editTextState: MutableState<String>,
    private val editProjectState: MutableState<String>,
    private val editBillableState: MutableState<Boolean>,
    private val editStartState: MutableState<String>,
    private val editStopState: MutableState<String>,
    private val splittingIdState: MutableState<String?>,
    private val splitAtState: MutableState<String>,
    private val deletingIdState: MutableState<String?>,
    private val mergeRowsState: MutableState<List<TimeEntry>>,
    private val mergeSelectedState: MutableState<List<String>>,
    private val mergeKeepState: MutableState<String?>,
    private val exportFormatState: MutableState<String>,
    private val reviewState: State<ReviewScreen>,
    private val reviewDialogState: MutableState<String?>,
    private val reviewReasonState: MutableState<String>,
    private val confirmLockState: MutableState<Boolean>,
    private val confirmSplitsState: MutableState<Boolean>
) {

    // This is declared as an operator so the caller can invoke the instance directly inside
    // BoxWithConstraints. The scope is taken only to read maxWidth. The resulting wide flag goes
    // to the timer, entries, setup and settings pages, while reporting is not given it.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
                // Wide layouts start at 600 dp.
                val wide = boxWithConstraints.maxWidth >= 600.dp
                // Read from a composition local, so the tagline colour follows whatever client
                // palette an enclosing provider supplies.
                val colors = LocalClientColors.current
                // The container is transparent, so whatever the enclosing box draws shows through
                // behind both bars. The padding handed to the content lambda keeps the pages clear
                // of the top and bottom bars.
                Scaffold(
                    topBar = { Column {
                        // The title column replaces all child semantics with a single heading
                        // marker. As a result, the icon's description, the tagline and the sync
                        // notice are not exposed one by one to accessibility services.
                        CenterAlignedTopAppBar(
                            title = { Column(Modifier.clearAndSetSemantics { heading() }) {
                                // The product mark serves as the heading.
                                Icon(painterResource(R.drawable.ic_launcher_foreground),
                                    tr("Usetimer", "Usetimer"), Modifier.fillMaxWidth(.46f),
                                    tint = Color.Unspecified)
                                Text(tr("זמן מטופל ונכון", "Attended precision"),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.inkFaint)
                                // Shown while operations are waiting to be synchronized.
                                if (model.repository.state.value.pendingOperations > 0) {
                                    // Reads the repository's state directly instead of appState,
                                    // so the notice disappears as soon as pendingOperations drops
                                    // to zero. The error colour is passed positionally as Text's
                                    // colour argument.
                                    Text(tr("ממתין לסנכרון", "Waiting for sync"),
                                        Modifier.accountQueued(), MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.labelSmall)
                                }
                            } },
                            actions = { IconButton(onClick = { paletteState.value = true },
                                Modifier.semantics { stateDescription =
                                    appStateDescription(model, appState.value) }) {
                                // Tapping only sets paletteState to true; showing the palette is
                                // left to whatever reads that state. The button's stateDescription
                                // is computed by appStateDescription from the current appState on
                                // each recomposition, so the app state is announced together with
                                // the button.
                                Icon(Icons.Default.Search, tr("חיפוש ופקודות", "Search and commands"))
                            } },
                            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                                containerColor = Color.Transparent,
                                titleContentColor = MaterialTheme.colorScheme.primary,
                                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                                actionIconContentColor = MaterialTheme.colorScheme.onSurface)
                        )
                    } },
                    bottomBar = {
                        // One tab per destination; the selected tab shows its
                        // selected icon.
                        TabRow(tabState.intValue, containerColor = MaterialTheme.colorScheme.surface) {
                            // The tab's index is the value stored in tabState and matched by the
                            // page when below. Tab order here must line up with those page
                            // numbers. Each row is marked as a heading and keeps its label's
                            // semantics, so the tab is read by its name.
                            TimerTabDefinitions.forEachIndexed { index, definition -> val selected =
                                tabState.intValue == index; Tab(selected, { tabState.intValue = index },
                                text = { Row(Modifier.semantics { heading() }, verticalAlignment =
                                    CenterVertically) { Icon(
                                        if (selected) definition.selectedIcon else definition.icon,
                                        null, Modifier.size(21.dp), tint = Color.Unspecified)
                                // Padding on every side gives the empty spacer a 6 dp gap (3 + 3)
                                // between icon and label. The icon has a null description and
                                // keeps its own colours, so the label alone names the tab.
                                // softWrap = false keeps each label on one line.
                                Spacer(Modifier.padding(3.dp)); Text(
                                    TimerTabLabel(definition.label),
                                    style = MaterialTheme.typography.labelLarge, softWrap = false) } }
                            ) }
                        }
                    },
                    containerColor = Color.Transparent
                ) { padding ->
                    // Pages scroll vertically, except the setup page (3),
                    // which handles its own scrolling.
                    Column(Modifier.fillMaxSize().padding(padding)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The banner appears only for a non-blank message, so an empty or
                        // whitespace-only errorState renders nothing. Clearing the error therefore
                        // means setting it to a blank string.
                        errorState.value.takeIf(String::isNotBlank)?.let { Text(it,
                            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.labelSmall) }
                        // This bar sits outside the crossfade, so it stays fixed while pages fade
                        // and scroll beneath it.
                        NestingIndentBar(26.dp)
                        // Keyed on the tab index, so changing tabState fades from the old page to
                        // the new one; each page scrolls with its own tab's state, so each tab
                        // keeps its own scroll position. The label names the animation for
                        // tooling and is not displayed.
                        androidx.compose.animation.Crossfade(tabState.intValue,
                            label = tr("חלוקת סביבות עבודה", "Workspace split")) { page -> Column(
                            if (page == 3) Modifier else Modifier.verticalScroll(tabScrollStates[page]),
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // tabScrollStates is indexed by page before this when runs, and only
                            // page 3 skips that lookup. For example, selecting tab 4 reads
                            // tabScrollStates[4], so the list needs at least five entries even
                            // though entry 3 is never read. An index with no entry throws, and an
                            // index with an entry but no branch here renders an empty column.
                            when (page) {
                                // The timer page and the entries page receive the same
                                // description, project, billable and tag state objects. A draft
                                // changed through one is therefore seen by the other.
                                0 -> TimerWorkspace(model, appState.value, descriptionState,
                                    projectIdState, billableState, tagIdsState, manualState, wide)
                                // The filter states come from this class, while the time zone is
                                // read from appState's settings on each recomposition, so a
                                // settings change reaches the report on the next recomposition.
                                1 -> ReportingScreen(model, appState.value, reportGroupState,
                                    reportProjectState, reportBillableState, reportSearchState,
                                    reportTypeState, reportFromState, reportToState, appState.value.settings.timeZone)
                                2 -> EntriesScreen(model, appState.value, wide, descriptionState,
                                    projectIdState, billableState, tagIdsState)
                                // The trailing lambda forwards whatever flag setup passes, so
                                // setup can both raise and clear the lock confirmation.
                                3 -> SetupScreen(model, appState.value, accountState.value,
                                    sourceNameState, assignState, importFile, cancelImportState,
                                    periodDialogState, wide) { lock -> confirmLockState.value = lock }
                                // Unlike setup, this trailing lambda only ever sets
                                // confirmLockState to true. The catalog editing states, the export
                                // and notifications launchers, and the dark-mode flag with its
                                // toggle are passed through unchanged.
                                4 -> SettingsScreen(model, appState.value, serverState, dark, toggleDark,
                                    catalogResourceState, catalogEditingState, catalogNameState,
                                    catalogClientState, catalogColorState, catalogBillableState,
                                    catalogDialogState, exportFile, notifications,
                                    discardBlockedState, wide) { confirmLockState.value = true }
                            }
                            // This bar is the last child of the crossfaded column, so it fades out
                            // with the old page. On every page except setup, it also scrolls with
                            // that page's content.
                            NestingIndentBar(26.dp)
                        } }
                    }
                }
    }
}
