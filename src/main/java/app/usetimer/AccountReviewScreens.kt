/*
 * Draws two Compose screens: account request cards (registration and password-reset request) and a
 * timesheet review tab that either lists periods or shows one period's detail. Every server-bound
 * step goes through `model.action { ... }` with a `model.repository` call, and the UI redraws from
 * the `AccountScreen` and `ReviewScreen` values passed in rather than from results returned here.
 * Registration and reset inputs live in local remembered state, while review scope, filter, list
 * and detail come entirely from `ReviewScreen`. Outcomes reach the user through `NoticeText`,
 * which announces changes to accessibility services.
 */
package app.usetimer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Fixed set of string codes; a membership test against it is an exact, case-sensitive string
 * match, so any other spelling is treated as absent.
 */
internal val localValidationCodes = setOf(
    "email",
    "name",
    "password_short",
    "password_long",
    "password_mismatch",
    "transport",
    "registration_closed",
)

/// Email fields turn autocorrect off.
internal val emailKeyboard = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email)

/**
 * Used by both password fields so they share the same keyboard type, and autocorrect stays off for
 * them as it does for email.
 */
private val passwordKeyboard = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)

/**
 * Shows a full-width message whose text colour comes from the client palette: success colour when
 * `success` is true, danger colour otherwise. The polite live region lets screen readers announce
 * a changed notice once current speech ends, without interrupting it.
 */
@Composable
fun NoticeText(text: String, success: Boolean) {
    val clientColors = LocalClientColors.current
    Surface(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (success) clientColors.success else clientColors.danger,
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws two cards: a registration form and a password-reset request, plus a button that hands off
 * to `openAccountPage`. The opt-in covers the bring-into-view API used when a recovery notice
 * appears.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AccountRequestCards(
    account: AccountScreen,
    signInEmail: String,
    busy: Boolean,
    model: TimerViewModel,
    openAccountPage: () -> Unit,
) {
    // Name, email and recovery email use `rememberSaveable`, so they survive configuration changes
    // and saved-state restoration.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Password and confirmation use plain `remember`, so they are not written to saved state and
    // are lost when the composition is recreated.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Null means the user has not edited the reset address yet; the field then mirrors
    // `signInEmail`.
    var recoveryEmail by rememberSaveable { mutableStateOf<String?>(null) }
    // One transformation instance is remembered and shared by both password fields, so
    // recomposition does not create a new one.
    val passwordVisualTransformation = remember { PasswordVisualTransformation() }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(0.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(tr("יצירת חשבון חדש", "Create a new account"))
            Text(
                tr(
                    "אחרי הרישום יישלח קישור אימות לדואר. הקישור נפתח בדפדפן; לאחר האימות היכנס כאן. הסיסמה לא נשמרת במכשיר.",
                    "After you register, a verification link is sent by email. The link opens in the browser; after verifying, sign in here. The password is not stored on this device.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                name,
                onValueChange = { name = it.take(200) },
                label = { Text(tr("שם", "Name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = clientTextFieldColors(),
            )
            // Forces left-to-right layout for the email field so an address lays out correctly
            // inside a right-to-left screen.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                OutlinedTextField(
                    email,
                    onValueChange = { email = it },
                    label = { Text(tr("דואר", "Email")) },
                    singleLine = true,
                    keyboardOptions = emailKeyboard,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = clientTextFieldColors(),
                )
            }
            // Recomputed on every recomposition from the current password, so the counter under
            // the field follows each keystroke, e.g. a 5-code-point password with a minimum of 8
            // shows "5 / 8".
            val codePoints = AccountForms.codePoints(password)
            OutlinedTextField(
                password,
                onValueChange = { password = it },
                label = { Text(tr("סיסמה", "Password")) },
                supportingText = { Text("$codePoints / ${account.passwordMinimum}") },
                singleLine = true,
                visualTransformation = passwordVisualTransformation,
                keyboardOptions = passwordKeyboard,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = clientTextFieldColors(),
            )
            // The mismatch message and error state appear only once something is typed here; an
            // empty confirmation never shows an error.
            OutlinedTextField(
                confirm,
                onValueChange = { confirm = it },
                label = { Text(tr("אימות סיסמה", "Confirm password")) },
                supportingText = {
                    if (confirm.isNotEmpty() && confirm != password) Text(tr("הסיסמאות אינן תואמות", "Passwords do not match"))
                },
                singleLine = true,
                isError = confirm.isNotEmpty() && confirm != password,
                visualTransformation = passwordVisualTransformation,
                keyboardOptions = passwordKeyboard,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = clientTextFieldColors(),
            )
            Button(
                onClick = {
                    // The typed passwords are taken at the tap; both fields are cleared afterwards.
                    val typedPassword = password
                    val typedConfirm = confirm
                    model.action {
                        // `name` and `email` are read from state when the action body runs, not at
                        // the tap, unlike the two captured passwords.
                        model.repository.register(name, email, typedPassword, typedConfirm)
                        // These lines run only if `register` returns normally; if it throws, both
                        // password fields keep their text.
                        password = ""
                        confirm = ""
                    }
                },
                enabled = !busy && account.registrationOpen,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(tr("צור חשבון", "Create account")) }
        }
    }

    // Second card, for requesting a reset link; it also hosts the recovery notice and the
    // account-page button.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(0.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(tr("שכחת סיסמה?", "Forgot your password?"))
            Text(
                tr(
                    "נשלח קישור איפוס לכתובת החשבון. האיפוס עצמו מושלם בדפדפן דרך הקישור, ואז אפשר להיכנס כאן.",
                    "A reset link is sent to the account address. The reset itself is completed in the browser through the link; then you can sign in here.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Shows `signInEmail` until the first edit. After that the local value wins even
                // if it is empty, e.g. clearing the field stores "" and the sign-in address no
                // longer shows through.
                OutlinedTextField(
                    recoveryEmail ?: signInEmail,
                    onValueChange = { recoveryEmail = it },
                    label = { Text(tr("דואר", "Email")) },
                    singleLine = true,
                    keyboardOptions = emailKeyboard,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = clientTextFieldColors(),
                )
            }
            // Sends whichever address the field is showing at the tap: the edited value if there
            // is one, otherwise `signInEmail`.
            Button(
                onClick = {
                    val address = recoveryEmail ?: signInEmail
                    model.action { model.repository.requestPasswordReset(address) }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(tr("שלח קישור", "Send reset link")) }
            // The notice appears in this card only when the screen tags it with the form name
            // "recovery"; notices for other forms are not drawn here.
            account.notice?.takeIf { account.noticeForm == "recovery" }?.let { notice ->
                val bringIntoView = remember { BringIntoViewRequester() }
                val focusRequester = remember { FocusRequester() }
                // The wrapper is made focusable because `requestFocus` needs a focusable target.
                // The bring-into-view requester lets the effect below scroll the notice on screen.
                Box(Modifier.bringIntoViewRequester(bringIntoView).focusRequester(focusRequester).focusable()) {
                    NoticeText(AccountForms.noticeText(notice, account.passwordMinimum), notice.ok)
                }
                // Keyed on the notice, so each new notice value scrolls into view again and takes
                // focus, moving screen-reader attention to it. An equal notice does not re-trigger
                // this.
                LaunchedEffect(notice) {
                    bringIntoView.bringIntoView()
                    focusRequester.requestFocus()
                }
            }
            OutlinedButton(
                onClick = openAccountPage,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(tr("פתח את דף החשבון", "Open account page")) }
        }
    }
}

/**
 * Declared on `ColumnScope`, so it must be called inside a Column and adds its items to it.
 * `approve` and `askReason` are caller callbacks, so confirmation and reason entry happen outside
 * this function.
 */
@Composable
internal fun ColumnScope.ReviewTab(
    review: ReviewScreen,
    busy: Boolean,
    model: TimerViewModel,
    approve: () -> Unit,
    askReason: (String) -> Unit,
) {
    SectionTitle(tr("בדיקת גיליונות זמן", "Timesheet review"))
    Text(
        tr(
            "השרת אוכף את כל ההרשאות: אישור ודחייה רק לבודק שמונה, ללא אישור עצמי. דחייה ופתיחה מחדש דורשות סיבה מתועדת.",
            "The server enforces every permission: only an assigned reviewer can approve or reject, and never their own hours. Rejecting and reopening require a recorded reason.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Horizontal scrolling keeps the scope chips reachable when they are wider than the screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A chip shows as selected only when `review.scope` equals its exact string. Tapping it
        // asks the repository to switch scope, and the selection changes only when a new `review`
        // arrives.
        FilterChip(review.scope == "review", { model.action { model.repository.setReviewScope("review") } }, { Text(tr("לבדיקה", "To review")) }, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp).clientFocus())
        FilterChip(review.scope == "mine", { model.action { model.repository.setReviewScope("mine") } }, { Text(tr("שלי", "Mine")) }, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp).clientFocus())
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The whole row is the toggle target with the checkbox role. The Checkbox gets a null
        // callback so it draws state only, and taps anywhere on the row go through
        // `setReviewOnlySubmitted`.
        Row(
            Modifier.weight(1f).heightIn(min = 48.dp).clientFocus()
                .toggleable(review.onlySubmitted, enabled = !busy, role = Role.Checkbox, onValueChange = { checked -> model.action { model.repository.setReviewOnlySubmitted(checked) } }),
            verticalAlignment = Alignment.CenterVertically,
        ) { Checkbox(review.onlySubmitted, null, enabled = !busy); Text(tr("רק תקופות שהוגשו", "Submitted periods only"), Modifier.padding(start = 8.dp)) }
        OutlinedButton(
            onClick = { model.action { model.repository.refreshReviews() } },
            enabled = !busy,
            modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
            shape = MaterialTheme.shapes.medium,
        ) { Text(tr("רענן", "Refresh")) }
    }
    // The review notice is drawn in both list and detail modes.
    review.notice?.let { NoticeText(ReviewRules.noticeText(it), it.ok) }

    val detail = review.detail
    // A null detail means list mode; a non-null detail switches the tab to that period's detail
    // view.
    if (detail == null) {
        // The placeholder appears only for an empty list and picks its text from `review.loading`.
        if (review.periods.isEmpty()) Text(
            if (review.loading) tr("טוען מהשרת…", "Loading from the server…")
            else tr("אין תקופות להצגה. לחץ רענן לטעינה מהשרת.", "No periods to show. Tap Refresh to load from the server."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each card opens its period through the repository; this composable does not set the
        // detail itself.
        review.periods.forEach { period ->
            Card(
                onClick = { model.action { model.repository.openReview(period) } },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
                    // Replaces the card's spoken text with one line: user, start, end and status
                    // text, e.g. "<user> <from> – <to> <status>". A blank user name still takes
                    // the leading slot here even though it is hidden visually.
                    contentDescription = "${period.userName} ${period.from} – ${period.to} ${ReviewRules.statusText(period.status)}"
                },
                shape = RoundedCornerShape(0.dp),
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(0.dp),
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A blank user name is left out of the visible card.
                    if (period.userName.isNotBlank()) Text(period.userName, fontWeight = FontWeight.Bold)
                    NumericText("${period.from} → ${period.to}", style = MaterialTheme.typography.titleSmall)
                    Text("${ReviewRules.statusText(period.status)} · ${period.timezone}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    } else {
        // Closing calls the repository directly, not through `model.action`, and the button stays
        // enabled while busy.
        TextButton(
            onClick = { model.repository.closeReview() },
            modifier = Modifier.heightIn(min = 48.dp).clientFocus(),
            shape = MaterialTheme.shapes.medium,
        ) { Text(tr("סגור", "Close")) }
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(0.dp)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NumericText("${detail.from} → ${detail.to}", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // The user-name prefix and its separator are added only when the name is not
                // blank.
                Text((if (detail.userName.isNotBlank()) "${detail.userName} · " else "") + "${ReviewRules.statusText(detail.status)} · ${detail.timezone}")
                Text(tr("גרסה ${detail.version} · הגשה ${detail.revision}", "Version ${detail.version} · submission ${detail.revision}"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The total block shows only when the server supplied `totalSeconds`; the entry
                // count comes from the size of `detail.entries`.
                detail.totalSeconds?.let { total ->
                    Text(tr("סה״כ שהוגש · ${detail.entries.size} רשומות", "Total submitted · ${detail.entries.size} entries"), style = MaterialTheme.typography.bodySmall)
                    NumericText(TimerRules.format(total), style = MaterialTheme.typography.headlineMedium)
                }
                if (detail.lastReason.isNotBlank()) Text(tr("סיבה אחרונה: ", "Last reason: ") + detail.lastReason)
                // Each button appears only if its exact action string is in `detail.actions`.
                // Reject and reopen pass that action name to `askReason`, and approve calls the
                // caller's `approve` directly.
                if ("approve" in detail.actions) Button(approve, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("אשר", "Approve")) }
                if ("reject" in detail.actions) OutlinedButton({ askReason("reject") }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("דחה", "Reject")) }
                if ("reopen" in detail.actions) OutlinedButton({ askReason("reopen") }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clientFocus(), shape = MaterialTheme.shapes.medium) { Text(tr("פתח מחדש", "Reopen")) }
                // Shown only for an empty action list. A list holding only unrecognised strings
                // shows neither buttons nor this message.
                if (detail.actions.isEmpty()) Text(tr("אין פעולות זמינות לך בתקופה זו.", "No actions are available to you for this period."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The entries heading is drawn only when there are entries, while the history heading
        // below is always drawn, even with no history.
        if (detail.entries.isNotEmpty()) {
            Text(
                tr("רשומות בתמונת ההגשה", "Entries in the submission snapshot"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
        }
        detail.entries.forEach { entry ->
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(entry.description.ifBlank { tr("ללא תיאור", "No description") }, modifier = Modifier.weight(1f))
                NumericText(TimerRules.format(entry.seconds), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            }
        }
        Text(
            tr("היסטוריית הגשות והחלטות", "Submission and decision history"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        detail.history.forEach { event ->
            Column(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each event line reads as action · actor · version, with the action name mapped
                // through ReviewRules.eventText.
                Text(ReviewRules.eventText(event.action) + " · " + event.actor + tr(" · גרסה ", " · version ") + event.version)
                // The event time is shown as the raw `at` string, without parsing or reformatting.
                NumericText(event.at, style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                // Reason lines appear only for events that carry a non-blank reason.
                if (event.reason.isNotBlank()) Text(event.reason, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
