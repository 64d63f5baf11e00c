/*
 * Holds the account screen's state as an immutable value, defaulting to a 15-character password
 * minimum, open registration, no notice, not busy, and every fiduso flag off.
 */
package app.usetimer

data class AccountScreen(
    val passwordMinimum: Int = 15,
    val registrationOpen: Boolean = true,
    val notice: Notice? = null,
    val signInEmail: String = "",
    val busy: Boolean = false,
    val noticeForm: String = "",
    val fidusoAccountsEnabled: Boolean = false,
    val fidusoGlobalLogout: Boolean = false,
    val fidusoSignInAvailable: Boolean = false,
    val fidusoNativeAvailable: Boolean = false,
    val fidusoPending: Boolean = false,
    val fidusoUserCode: String = "",
    val fidusoExpiresAt: String = "",
)
