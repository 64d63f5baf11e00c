/*
 * Copies a non-blank sign-in email into the editable email state; a blank one changes nothing.
 */
package app.usetimer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun accountEmailPrefill(account: State<AccountScreen>, accountEmail: MutableState<String>) {
    if (account.value.signInEmail.isNotBlank()) accountEmail.value = account.value.signInEmail
}
