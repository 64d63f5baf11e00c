package app.usetimer

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * The first-workspace gate.
 *
 * [needed] says when to ask for a workspace: only for a signed-in account with a
 * token and a user id, an EMPTY workspace list, no selected workspace and an
 * empty queue. A signed-out account or an expired session is never asked.
 */
object FirstWorkspace {

    const val PENDING = "first_workspace_request"

    val DEFAULT_NAME: String get() = tr("העבודה שלי", "My work")

    fun needed(root: JSONObject): Boolean {
        // Checked first so a leftover token after sign-out or expiry never triggers the prompt.
        if (root.optBoolean("signed_out") || root.optBoolean("session_expired")) return false
        val hasToken = root.optJSONObject("auth")?.optString("token").orEmpty().isNotBlank()
        val hasUser = root.optJSONObject("me")?.optString("id").orEmpty().isNotBlank()
        if (!hasToken || !hasUser) return false
        val list = root.optJSONArray("workspaces")
        // A missing "workspaces" array counts as not yet loaded, so only an explicit empty array
        // can ask for a first workspace.
        if (list == null || list.length() != 0) return false
        if (root.optString("workspace").isNotBlank()) return false
        if ((root.optJSONArray("queue")?.length() ?: 0) != 0) return false
        return true
    }

    /** Null when the name is valid, otherwise the message to show. */
    fun nameProblem(name: String): String? {
        val text = name.trim()
        // Counts code points, so 200 emoji pass even though their UTF-16 length is 400.
        if (text.isEmpty() || text.codePointCount(0, text.length) > 200 ||
            text.any { it in "\u0000\n\r\t" }
        ) {
            return tr(
                "יש להזין שם לסביבת העבודה (עד 200 תווים, בשורה אחת).",
                "Enter a workspace name (up to 200 characters, on one line).",
            )
        }
        return null
    }

    /**
     * Build the workspace-create request (`{key, body: {name, timezone, default_currency}}`).
     * The stored key is reused only when the stored body is the same.
     */
    @Throws(JSONException::class)
    fun request(root: JSONObject, name: String, timezone: String): JSONObject {
        val problem = nameProblem(name)
        if (problem != null) throw IllegalArgumentException(problem)
        // The trimmed name is stored, so " Home " and "Home" compare as the same body.
        val trimmed = name.trim()
        val body = JSONObject()
            .put("name", trimmed)
            .put("timezone", timezone.ifBlank { "Asia/Jerusalem" })
            .put("default_currency", "ILS")
        val stored = root.optJSONObject(PENDING)
        val storedBody = stored?.optJSONObject("body")
        val sameBody = storedBody != null &&
            listOf("name", "timezone", "default_currency").all {
                storedBody.optString(it) == body.optString(it)
            }
        val storedKey = stored?.optString("key").orEmpty()
        // An unchanged name, timezone and currency keeps the stored key across retries; any change
        // gets a fresh UUID so it is not sent as the earlier request.
        val key = if (storedKey.isNotBlank() && sameBody) storedKey else UUID.randomUUID().toString()
        return JSONObject().put("key", key).put("body", body)
    }

    /**
     * True when the pending request's key must be KEPT after [status]: a network
     * error (0) or a 5xx.
     */
    fun keepKey(status: Int): Boolean = status == 0 || status >= 500
}
