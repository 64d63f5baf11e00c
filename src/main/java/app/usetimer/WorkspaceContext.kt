/*
 * Builds a new session from the current session, an identity reply, a workspace list and two
 * lazily fetched replies, rejecting any reply whose account or workspace ids disagree with the
 * identity. Checks run in a fixed order: identity, pending queue, saved sign-in, workspace choice,
 * snapshot, time entries, then timer. Each lambda is called at most once, and only after the
 * earlier checks pass. A fresh sign-in with no target, no workspaces and an empty queue skips both
 * lambdas.
 */
package app.usetimer

import org.json.JSONArray
import org.json.JSONObject

object WorkspaceContext {
    fun candidate(
        current: JSONObject,
        target: String?,
        me: JSONObject,
        workspaces: JSONArray,
        snapshotFor: (String) -> JSONObject,
        timerResponse: () -> JSONObject,
    ): JSONObject {
        val previousUser = me.optString("id")
        require(previousUser.isNotBlank()) {
            tr("תשובת הזיהוי לא כללה חשבון", "The identity reply did not include an account")
        }

        val queued = current.optJSONArray("queue")
        // Pending changes may stay only with the account that queued them. For example, two queued
        // items with no stored "me" fail this check with an IllegalStateException.
        check((queued?.length() ?: 0) == 0 || current.optJSONObject("me")?.optString("id") == previousUser) {
            tr("החשבון השתנה; השינויים הממתינים לא הועברו לחשבון אחר", "The account changed; pending changes were not moved to another account")
        }

        // A saved sign-in must belong to the same account as the identity reply.
        val token = current.optJSONObject("auth")?.optString("token").orEmpty()
        // A missing or blank token skips the account match.
        if (!token.isBlank()) {
            check(current.optJSONObject("auth")?.optString("user_id") == previousUser) {
                tr("תשובת החשבון לא תאמה את פרטי הכניסה השמורים; לא נעשה ניסיון חלופי", "The account reply did not match the saved sign-in; no fallback was attempted")
            }
        }

        // Non-object entries and blank ids are dropped, and list order is kept, so firstOrNull
        // below picks the earliest listed workspace.
        val availableIds = (0 until workspaces.length()).mapNotNull { workspaces.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
        val firstWorkspaceWithFreshAuth = target == null && workspaces.length() == 0 && token.isNotBlank() &&
            (current.optJSONArray("queue")?.length() ?: 0) == 0
        if (firstWorkspaceWithFreshAuth) {
            // This path copies current as is, so "first_workspace_request" stays in the result.
            return JSONObject(current.toString())
                .put("me", me)
                .put("workspaces", JSONArray())
                .put("workspace", "")
                .put("snapshot", JSONObject())
                .put("timer", JSONObject.NULL)
        }
        // With no target, the stored workspace is kept while still listed, otherwise the first
        // available one is used. For example, stored "c" with available [a, b] gives "a".
        val selectedWorkspace = target?.also {
            // A requested workspace never silently falls back to another one.
            require(it in availableIds) {
                tr("סביבת העבודה כבר לא זמינה לחשבון הזה", "This workspace is no longer available to this account")
            }
        } ?: current.optString("workspace").takeIf { it in availableIds } ?: availableIds.firstOrNull() ?: throw IllegalStateException(
            tr("אין סביבת עבודה", "No workspace")
        )

        val snapshot = snapshotFor(selectedWorkspace)
        require(snapshot.optString("user_id") == previousUser && snapshot.optString("workspace_id") == selectedWorkspace) {
            tr("נתוני סביבת העבודה לא תואמים לחשבון הזה", "The workspace data does not match this account")
        }
        val times = snapshot.optJSONArray("time_entries") ?: JSONArray()
        // A null entry fails the check, and an empty list passes.
        require((0 until times.length()).all {
            val item = times.optJSONObject(it)
            item != null && item.optString("user_id") == previousUser && item.optString("workspace_id") == selectedWorkspace
        }) {
            tr("נתוני סביבת העבודה כוללים זמן מחשבון אחר; הנתונים המקומיים נשמרו", "The workspace data includes time from another account; local data was kept")
        }
        val timerResponse = timerResponse()
        require(timerResponse.optString("user_id") == previousUser) {
            tr("תשובת הטיימר לא מזהה את החשבון הזה", "The timer reply does not identify this account")
        }
        // opt gives null for a missing key, which is mapped to JSONObject.NULL. An explicit JSON
        // null passes the check below.
        val timer = timerResponse.opt("timer") ?: JSONObject.NULL
        require(timer == JSONObject.NULL || (timer as? JSONObject)?.optString("user_id") == previousUser) {
            tr("הטיימר שייך לחשבון אחר", "The timer belongs to another account")
        }
        // Build the whole session in one object.
        return JSONObject(current.toString())
            .put("me", me)
            .put("workspaces", workspaces)
            .put("workspace", selectedWorkspace)
            .put("snapshot", snapshot)
            .put("timer", timer)
            .also { it.remove("first_workspace_request") }
    }
}
