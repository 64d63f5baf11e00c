/*
 * Validates server origins and moves a JSON account state between signed-in, signed-out and
 * renewed-session forms. Login and logout refuse to run while the queue has entries, then build a
 * fresh object that keeps only server and device. Reauthenticate instead copies the whole state so
 * queued work survives, but only for the user that retainedUser extracts. Each transition passes
 * the new object to the caller's save callback before returning it, so an exception from save
 * stops the return.
 */
package app.usetimer

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

object AccountState {
    fun secureOrigin(origin: String): Boolean = runCatching {
        val uri = URI(origin)
        val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return false
        uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && when (uri.scheme) {
            "https" -> true
            "http" -> host == "localhost" || host == "::1" || host.matches(Regex("""127\.(?:[0-9]{1,3}\.){2}[0-9]{1,3}"""))
            else -> false
        }
    }.getOrDefault(false)

    fun login(current: JSONObject, result: JSONObject, save: (JSONObject) -> Unit): JSONObject {
        val queue = current.optJSONArray("queue")
        val queueLength = queue?.length() ?: 0
        // A missing queue counts as empty; any entry blocks switching accounts.
        if (queueLength != 0) {
            throw IllegalStateException(tr("יש עבודה שממתינה לסנכרון, ולכן אי אפשר להחליף חשבון", "Work is waiting to sync, so the account cannot be switched"))
        }
        val session = result.getJSONObject("session")
        val sessionID = session.getString("id")
        val userID = session.getString("user_id")
        val token = result.getString("session_token")
        // UUID shape checked on both ids; missing fields already threw JSONException from the get
        // calls above.
        val identifier = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
        require(
            sessionID.matches(identifier) &&
                userID.matches(identifier) &&
                token.length in 32..4096 &&
                token.none { it.isWhitespace() }
        ) { tr("סשן החשבון באפליקציה אינו תקין", "The app account session is not valid") }
        // No session_expired key is carried over and the token is non-blank, so AccountAccess.from
        // reads this as SIGNED_IN.
        val next = JSONObject()
            .put("server", current.getString("server"))
            .put("device", current.getString("device"))
            .put("queue", JSONArray())
            .put("signed_out", false)
            .put("me", JSONObject().put("id", userID).put("auth_mode", "session"))
            .put("auth", JSONObject().put("token", token).put("session_id", sessionID).put("user_id", userID))
        save(next)
        return next
    }

    /**
     * Returns me.id in its stored case after requiring that signed_out is absent or exactly false,
     * a queue array exists, and me.id and auth.user_id are both UUID-shaped and equal ignoring
     * case.
     */
    fun retainedUser(current: JSONObject): String {
        val clientID = current.optJSONObject("me")?.opt("id")
        val sessionUser = current.optJSONObject("auth")?.opt("user_id")
        val identifier = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
        require(
            (!current.has("signed_out") || current.opt("signed_out") == false) &&
                current.optJSONArray("queue") != null &&
                clientID is String && sessionUser is String &&
                clientID.matches(identifier) && sessionUser.matches(identifier) &&
                clientID.equals(sessionUser, ignoreCase = true)
        ) { tr("זהות החשבון המוגנת אינה זמינה או שהשתנתה; העבודה במכשיר נשמרה", "The protected account identity is unavailable or changed; work on this device was kept") }
        return clientID
    }

    fun reauthenticate(
        current: JSONObject,
        result: JSONObject,
        save: (JSONObject) -> Unit,
    ): JSONObject {
        // Runs first, so a state failing those checks throws before the result is inspected.
        val retainedUser = retainedUser(current)
        val session = result.optJSONObject("session")
        val sessionUser = session?.opt("user_id")
        val sessionID = session?.opt("id")
        val token = result.opt("session_token")
        val identifier = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
        require(
            sessionUser is String &&
                sessionID is String &&
                token is String &&
                sessionUser.matches(identifier) &&
                sessionID.matches(identifier) &&
                token.length in 32..4096 &&
                token.none { it.isWhitespace() }
        ) { tr("הסשן שחודש אינו תקין; העבודה במכשיר נשמרה", "The renewed session is not valid; work on this device was kept") }
        // A valid session for a different user is rejected, keeping queued work under its owner.
        require(sessionUser.equals(retainedUser, ignoreCase = true)) {
            tr("החשבון המחובר אינו הבעלים של העבודה השמורה במכשיר", "The signed-in account does not own the work saved on this device")
        }
        // A string round trip copies current so it is not mutated; dropping session_expired turns
        // SESSION_EXPIRED into SIGNED_IN.
        val next = JSONObject(current.toString())
        next.remove("session_expired")
        next.getJSONObject("me").put("auth_mode", "session")
        next
            .put(
                "auth",
                JSONObject()
                    .put("user_id", retainedUser)
                    .put("session_id", sessionID)
                    .put("token", token),
            )
            .put("signed_out", false)
        save(next)
        return next
    }

    fun logout(current: JSONObject, save: (JSONObject) -> Unit): JSONObject {
        val queue = current.optJSONArray("queue")
        val queueLength = queue?.length() ?: 0
        if (queueLength != 0) {
            throw IllegalStateException(tr("יש עבודה שממתינה לסנכרון, ולכן אי אפשר להתנתק", "Work is waiting to sync, so you cannot sign out"))
        }
        // With no auth object, AccountAccess.from reports NEVER_SIGNED_IN, and retainedUser
        // rejects this state because signed_out is true.
        val next = JSONObject()
            .put("server", current.getString("server"))
            .put("device", current.getString("device"))
            .put("queue", JSONArray())
            .put("signed_out", true)
        save(next)
        return next
    }
}
