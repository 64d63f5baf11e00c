/*
 * Small composables shared by the tabs and dialogs: the catalog choosers, the colour picker, the
 * top bar title, dialog button labels, the day header of the entry list, the timer form fields and
 * the first-workspace and account-access cards. Like the rest of the screen they only read the
 * state they are given and report taps through callbacks.
 */
package app.usetimer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant

/** A labelled button showing the chosen item's name; it opens a menu of [options] ids. */
@Composable
fun Choice(label: String, options: List<CatalogItem>, selected: String, onSelect: (String) -> Unit, optional: Boolean = false) {
    // The open flag is kept with remember, not rememberSaveable, so it lasts across recompositions
    // but not across recreation. The same holder is handed to ChoiceMenuContent, so the button and
    // the menu items work on one flag.
    val expanded = remember { mutableStateOf(false) }
    // The Box makes the button the DropdownMenu's anchor, so the menu opens over the button and
    // not elsewhere in the parent layout.
    Box {
        // A tap only opens the menu; closing is left to the dismiss request below and to whatever
        // the menu content does with the shared flag.
        OutlinedButton({ expanded.value = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) {
            // An id missing from the options, including "", shows as no choice.
            Text("$label: ${options.firstOrNull { it.id == selected }?.name ?: tr("ללא", "None")}", Modifier.weight(1f))
        }
        // A dismiss request, such as a tap outside the menu or Back, sets the flag to false, and
        // the next recomposition hides the menu.
        DropdownMenu(expanded.value, { expanded.value = false }) {
            // Content() runs with the ChoiceMenuContent instance as its receiver, inside the
            // menu's column, and gets optional, onSelect, options and the open flag from it.
            with(ChoiceMenuContent(optional, onSelect, options, expanded)) { Content() }
        }
    }
}

/** A [Choice] over fixed keys, each shown as the key itself. */
@Composable
fun EnumChoice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) =
    Choice(label, options.map { CatalogItem(it, it) }, selected, onSelect)

/**
 * Only the item's name is drawn; its id never appears on screen.
 */
@Composable
fun ChoiceItemLabel(item: CatalogItem) = Text(item.name)

/** The catalog's project colours (accent roles of the app's palette), as CatalogOps' #RRGGBB. */
private val ProjectColors = listOf("#3D5CAE", "#5347BC", "#276442", "#835300", "#AD3934", "#6C717D")

/**
 * The selected code is compared without regard to case, so "#3d5cae" marks the first swatch. A
 * value that matches none of the six codes, including "", leaves every swatch unmarked.
 */
@Composable
fun ClientColorPicker(selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("צבע", "Color"), style = MaterialTheme.typography.bodySmall)
        // The row has no scroll, so it needs 6 × 48dp plus 5 × 8dp of gaps, which is 328dp of
        // width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each fill drops the leading '#', parses the rest as hex and ORs in 0xFF000000 for
            // full opacity, so "#276442" becomes 0xFF276442.
            ProjectColors.forEach { hex ->
                val chosen = hex.equals(selected, ignoreCase = true)
                // The chosen swatch gets a ring in the text colour; each swatch is named by its code.
                Box(
                    Modifier.size(48.dp).clientFocus()
                        .selectable(chosen, role = Role.RadioButton) { onSelect(hex) }
                        .semantics { contentDescription = hex }
                        .border(if (chosen) 3.dp else 1.dp, if (chosen) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant, CircleShape)
                        .padding(6.dp).background(Color(0xFF000000 or hex.drop(1).toLong(16)), CircleShape),
                )
            }
        }
    }
}

/**
 * The title text is fixed, takes its colour from roles.sidebarText, and is marked as a heading for
 * screen readers.
 */
@Composable
fun TimerScreenTitle(roles: ClientColors) =
    Text("UseTimer", Modifier.semantics { heading() }, color = roles.sidebarText, style = MaterialTheme.typography.titleMedium)

@Composable
fun EditSaveLabel() = Text(tr("שמור", "Save"))

@Composable
fun EditCancelLabel() = Text(tr("ביטול", "Cancel"))

/**
 * In the cancel-import dialog, confirming cancels the import, so the dismiss label is the choice
 * that lets the import continue.
 */
@Composable
fun CancelImportConfirmLabel() = Text(tr("בטל את הייבוא", "Cancel the import"))

@Composable
fun CancelImportDismissLabel() = Text(tr("המשך בייבוא", "Keep importing"))

@Composable
fun DiscardBlockedConfirmLabel() = Text(tr("מחק את השינוי", "Discard the change"))

/**
 * This uses the same words as EditCancelLabel but is a separate composable, so the two labels can
 * change independently.
 */
@Composable
fun DiscardBlockedDismissLabel() = Text(tr("ביטול", "Cancel"))

/** The day's key and the total of its entries; reading now.value keeps a running entry's total moving. */
@Composable
fun DayHeader(entries: List<TimeEntry>, day: String, now: MutableState<Instant>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the day key all the width left over, which pushes the total to the
        // row's end.
        Text(day, Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleSmall)
        // Elapsed time is summed across all of the day's entries at now.value and formatted once.
        // For example, entries of 30 and 15 minutes show a single 45-minute total.
        NumericText(TimerRules.format(entries.sumOf { TimerRules.elapsed(it, now.value) }), style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * The timer form: description with matching recent descriptions, project, tags and billable.
 * Picking a suggestion copies its project, tags and billable flag as well.
 */
@Composable
fun TimerFields(
    description: MutableState<String>,
    appState: State<AppState>,
    projectId: MutableState<String>,
    tagIds: MutableState<List<String>>,
    billable: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth().heightIn(min = 48.dp), label = { Text(tr("תיאור", "Description")) }, singleLine = true, colors = clientTextFieldColors())
        // A suggestion is dropped only when it equals the field exactly, with case counted.
        // Otherwise it is kept if it contains the trimmed text, ignoring case. For example, "
        // rev" matches both "Code review" and "Review". A blank field matches every suggestion.
        val suggestions = appState.value.suggestions.filter { it.description != description.value && it.description.contains(description.value.trim(), ignoreCase = true) }
        // The chip row appears only when at least one suggestion matches. It scrolls sideways, so
        // the chips stay on one line.
        if (suggestions.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip overwrites all four fields at once. A null project becomes "", which Choice
            // shows as none and timerAction turns back into null.
            suggestions.forEach { suggestion ->
                SuggestionChip(
                    { description.value = suggestion.description; projectId.value = suggestion.projectId.orEmpty(); tagIds.value = suggestion.tagIds; billable.value = suggestion.billable },
                    { Text(suggestion.description) },
                    Modifier.heightIn(min = 48.dp).clientFocus(),
                )
            }
        }
        // optional is true, so the project can be left empty; the options come straight from
        // appState.projects.
        Choice(tr("פרויקט", "Project"), appState.value.projects, projectId.value, { projectId.value = it }, true)
        // Only active tags are offered; each chip adds or removes its id.
        val tags = appState.value.catalog["tags"].orEmpty().filter { it.active }
        if (tags.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap assigns a new list, so the state change triggers recomposition. For
            // example, tapping "b" turns ["a","b"] into ["a"], and tapping it again gives
            // ["a","b"].
            tags.forEach { tag ->
                FilterChip(tag.id in tagIds.value, { tagIds.value = if (tag.id in tagIds.value) tagIds.value - tag.id else tagIds.value + tag.id }, { Text(tag.name) }, Modifier.heightIn(min = 48.dp).clientFocus())
            }
        }
        // The whole row is the toggle with the Checkbox role, the same pattern as the billable row
        // in the catalog dialog.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus().toggleable(billable.value, role = Role.Checkbox, onValueChange = { billable.value = it }), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(billable.value, null)
            Text(tr("לחיוב", "Billable"), Modifier.weight(1f))
        }
    }
}

/** Asks for the first workspace's name; [openAccount] is null when there is no account page. */
@Composable
fun FirstWorkspaceCard(busy: Boolean, secureReady: Boolean, onCreate: (String) -> Unit, openAccount: (() -> Unit)?) {
    // The name survives recreation because it is saved with rememberSaveable, and it starts as
    // FirstWorkspace.DEFAULT_NAME.
    var name by rememberSaveable { mutableStateOf(FirstWorkspace.DEFAULT_NAME) }
    // The check runs again on every recomposition. A non-null message is shown under the field and
    // puts the field into its error state.
    val problem = FirstWorkspace.nameProblem(name)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(0.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(tr("סביבת עבודה ראשונה", "First workspace"))
            Text(tr("לחשבון עדיין אין סביבת עבודה. צור אחת כדי להתחיל למדוד זמן.", "This account has no workspace yet. Create one to start tracking time."), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().heightIn(min = 48.dp), label = { Text(tr("שם סביבת העבודה", "Workspace name")) }, supportingText = problem?.let { { Text(it) } }, isError = problem != null, singleLine = true, colors = clientTextFieldColors())
            // Create is enabled only when nothing is busy, secureReady holds and the name has no
            // problem. onCreate receives the name exactly as typed.
            Button({ onCreate(name) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), enabled = !busy && secureReady && problem == null, shape = MaterialTheme.shapes.medium) { Text(tr("צור סביבת עבודה", "Create workspace")) }
            // Without an openAccount callback, no account button is laid out at all.
            if (openAccount != null) OutlinedButton(openAccount, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("פתח את דף החשבון", "Open account page")) }
        }
    }
}

/** Sign-in through Fiduso on the timer tab, for a device never signed in or with an expired session. */
@Composable
fun AccountAccessCard(
    access: AccountAccess,
    account: AccountScreen,
    busy: Boolean,
    secureReady: Boolean,
    signIn: () -> Unit,
    approve: () -> Unit,
    cancel: () -> Unit,
) {
    // One flag, enabled, governs every button on the card, so either busy flag or a missing
    // secureReady disables them all.
    val enabled = !busy && !account.busy && secureReady
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(0.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only SESSION_EXPIRED gets the expired title and text; every other access value shows
            // the plain sign-in wording.
            SectionTitle(if (access == AccountAccess.SESSION_EXPIRED) tr("הכניסה פגה", "Sign-in expired") else tr("כניסה לחשבון", "Sign in"))
            Text(
                if (access == AccountAccess.SESSION_EXPIRED) tr("הכניסה פגה או בוטלה. התחבר מחדש דרך Fiduso; השינויים במכשיר נשמרים.", "Your sign-in has expired or was revoked. Sign in again through Fiduso; changes on this device are kept.")
                else tr("הכניסה, יצירת החשבון ושחזור החשבון מתבצעים דרך Fiduso בדפדפן המערכת. אין סיסמה מקומית באפליקציה.", "Sign-in, account creation and account recovery happen through Fiduso in the system browser. The app has no local password."),
                style = MaterialTheme.typography.bodySmall,
            )
            // While a request waits, the comparison code and Approve/Cancel replace the sign-in button.
            if (account.fidusoPending) {
                // The same fidusoUserCode value is inserted into both language strings.
                Text(tr("בקשת Fiduso ממתינה לאישור. קוד השוואה: ${account.fidusoUserCode}", "The Fiduso request is waiting for approval. Comparison code: ${account.fidusoUserCode}"))
                Button(approve, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), enabled = enabled, shape = MaterialTheme.shapes.medium) { Text(tr("אשר", "Approve")) }
                OutlinedButton(cancel, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), enabled = enabled, shape = MaterialTheme.shapes.medium) { Text(tr("בטל", "Cancel")) }
            } else {
                Button(signIn, Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), enabled = enabled, shape = MaterialTheme.shapes.medium) { Text(tr("היכנס עם Fiduso", "Sign in with Fiduso")) }
            }
            // The notice is shown whether or not a request is pending. Its ok flag is passed
            // through to NoticeText with the text built by AccountForms.noticeText.
            account.notice?.let { NoticeText(AccountForms.noticeText(it, account.passwordMinimum), it.ok) }
        }
    }
}
