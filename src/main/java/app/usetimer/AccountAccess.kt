/*
 * Classifies a JSON account state into one of three sign-in conditions.
 */
package app.usetimer

import org.json.JSONObject

enum class AccountAccess {
    NEVER_SIGNED_IN,
    SIGNED_IN,
    SESSION_EXPIRED;
    companion object {
        fun from(state: JSONObject): AccountAccess = when {
            // Checked first, so an expired flag wins even when a token is present.
            state.optBoolean("session_expired") -> SESSION_EXPIRED
            state.optJSONObject("auth")?.optString("token").orEmpty().isBlank() -> NEVER_SIGNED_IN
            else -> SIGNED_IN
        }
    }
}
