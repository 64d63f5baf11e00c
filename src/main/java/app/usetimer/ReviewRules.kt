package app.usetimer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Review and approval rules: builds the review paths and action requests,
 * reads the server's replies into review values and labels them for display.
 * Every field is copied from the server reply; the client only refuses
 * requests it already knows are not allowed, so such a request is never sent.
 */
internal object ReviewRules {

    /**
     * matches() must cover the whole string, so a value checked against this pattern carries only
     * hex digits and hyphens. It can never bring a "/" or "?" into the paths built below.
     */
    private val uuid = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")

    /** The JSON objects of the array [name]; missing arrays and non-object items are skipped. */
    private fun objects(json: JSONObject, name: String): List<JSONObject> {
        // A missing or non-array field gives an empty list rather than an error.
        val array = json.optJSONArray(name) ?: JSONArray()
        // optJSONObject yields null for items that are not objects, and mapNotNull drops them.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /** The server's scope vocabulary: "review" or "mine". */
    fun validScope(scope: String): Boolean = scope == "review" || scope == "mine"

    /**
     * GET /workspaces/{ws}/timesheets?scope…. Null without a UUID workspace or
     * a valid server scope.
     */
    fun listPath(workspace: String, scope: String): String? {
        // Only the two known words reach the query string, so the scope needs no encoding.
        if (!workspace.matches(uuid) || !validScope(scope)) return null
        return "/workspaces/$workspace/timesheets?scope=$scope"
    }

    /** GET /workspaces/{ws}/timesheets/{id}; null without UUIDs. */
    fun detailPath(workspace: String, id: String): String? {
        if (!workspace.matches(uuid) || !id.matches(uuid)) return null
        return "/workspaces/$workspace/timesheets/$id"
    }

    /**
     * Rows of a list reply; rows without a UUID id are skipped. [onlySubmitted]
     * keeps only rows whose raw server status is "submitted".
     */
    fun listRows(response: JSONObject, onlySubmitted: Boolean): List<ReviewPeriod> =
        objects(response, "items")
            .filter { it.optString("id").matches(uuid) }
            .filter { !onlySubmitted || it.optString("status") == "submitted" }
            .map {
                // getString cannot throw here: the first filter already required an id matching
                // the UUID pattern.
                ReviewPeriod(
                    id = it.getString("id"),
                    userName = it.optString("user_name"),
                    from = it.optString("from_date"),
                    to = it.optString("to_date"),
                    timezone = it.optString("timezone"),
                    status = it.optString("status"),
                )
            }

    /**
     * Which actions the server's status and permissions let this user perform.
     * Approve and reject are denied when the viewer is the period's worker.
     * Reopen needs only the permission; it applies to submitted or approved
     * periods.
     */
    fun allowedActions(detail: JSONObject, viewer: String): List<String> {
        // A reply without a period allows no action at all.
        val period = detail.optJSONObject("period") ?: return emptyList()
        // A missing permissions object makes every optBoolean read false, so nothing is granted.
        val permissions = detail.optJSONObject("permissions") ?: JSONObject()
        val status = period.optString("status")
        // A blank viewer never counts as the worker. Otherwise a blank viewer would equal the ""
        // that optString returns for a missing user_id and wrongly block review.
        val ownPeriod = viewer.isNotBlank() &&
            period.optString("user_id") == viewer
        val actions = mutableListOf<String>()
        // Only approve and reject exclude the worker's own period.
        if (status == "submitted" && permissions.optBoolean("review") && !ownPeriod) {
            actions += "approve"
            actions += "reject"
        }
        // Reopen does not check ownPeriod, so a worker holding the reopen permission may reopen
        // their own period.
        if ((status == "submitted" || status == "approved") &&
            permissions.optBoolean("reopen")
        ) {
            actions += "reopen"
        }
        return actions
    }

    /**
     * The reviewer's recorded reason. Approval may go without one; reject and
     * reopen require one. Over 2000 code points is refused locally. Returns a
     * code noticeText() understands, or null when accepted.
     */
    fun reasonProblem(action: String, reason: String): String? = when {
        // This counts code points, not UTF-16 units: an emoji is one code point but length 2. The
        // limit is checked first, so even an approve reason over 2000 is refused.
        reason.codePointCount(0, reason.length) > 2000 -> "reason_too_long"
        (action == "approve" || reason.isNotBlank()) -> null
        else -> "reason_required"
    }

    /**
     * Request for approve/reject/reopen. The body carries the period's
     * submission_revision as expected_submission_revision, and the period
     * version is returned as the expected version. Periods without a valid
     * path or version, actions not allowed, and missing or oversized reasons
     * are refused locally. Throws IllegalArgumentException with a noticeText() code.
     */
    @Throws(JSONException::class)
    fun actionRequest(
        detail: JSONObject,
        viewer: String,
        action: String,
        reason: String,
    ): ReviewRequest {
        val period = detail.optJSONObject("period")
            ?: throw IllegalArgumentException("no_period")
        val workspace = period.optString("workspace_id")
        val periodId = period.optString("id")
        val path = detailPath(workspace, periodId)
            ?: throw IllegalArgumentException("no_period")
        // optLong gives 0 when version is missing or unreadable, and the next check refuses that.
        val version = period.optLong("version")
        if (version < 1) throw IllegalArgumentException("no_period")
        // The allowed actions are recomputed from the same detail, so a request is built only for
        // an action the screen would also offer.
        if (action !in allowedActions(detail, viewer)) {
            throw IllegalArgumentException("not_allowed")
        }
        reasonProblem(action, reason)?.let { throw IllegalArgumentException(it) }
        val body = JSONObject()
            .put("expected_submission_revision", period.optInt("submission_revision"))
        // A blank reason is left out of the body entirely. The length check above counted the
        // untrimmed text, so the trimmed text sent is never longer than what was checked.
        if (reason.isNotBlank()) body.put("reason", reason.trim())
        // For example, "/workspaces/{ws}/timesheets/{id}/reject". The version travels beside the
        // body rather than inside it.
        return ReviewRequest("$path/$action", body, version)
    }

    /** An action is confirmed by a 200 reply that carries the period. */
    fun confirmed(status: Int, body: JSONObject): Boolean =
        status == 200 && body.optJSONObject("period") != null

    /**
     * Statuses after which the visible detail is outdated and must be reloaded
     * before another action (412, 409, 404).
     */
    fun staleReply(status: Int): Boolean = status == 412 || status == 409 || status == 404

    /** The detail: the period, its submission snapshot, and the history. */
    fun detail(body: JSONObject, viewer: String, userName: String): ReviewDetail {
        // Unlike the list rows, a reply without a period, or with a period lacking an id, throws
        // JSONException here.
        val period = body.getJSONObject("period")
        // Without a submission, totalSeconds stays null and the entry list is empty.
        val snapshot = body.optJSONObject("submission")
        return ReviewDetail(
            id = period.getString("id"),
            userId = period.optString("user_id"),
            userName = userName,
            from = period.optString("from_date"),
            to = period.optString("to_date"),
            timezone = period.optString("timezone"),
            status = period.optString("status"),
            version = period.optLong("version"),
            revision = period.optInt("submission_revision"),
            lastReason = period.optString("last_reason"),
            totalSeconds = snapshot?.optLong("total_seconds"),
            entries = snapshot?.let { objects(it, "entry_snapshot") }?.map {
                ReviewEntry(
                    description = it.optString("description"),
                    start = it.optString("start_at"),
                    seconds = it.optLong("duration_seconds"),
                )
            } ?: emptyList(),
            history = objects(body, "history").map {
                // History rows keep their server order; items that are not objects are skipped.
                ReviewEvent(
                    action = it.optString("action"),
                    actor = it.optString("actor_name"),
                    at = it.optString("created_at"),
                    version = it.optLong("period_version"),
                    reason = it.optString("reason"),
                )
            },
            actions = allowedActions(body, viewer),
        )
    }

    /**
     * Timesheet status text, resolved from the server's status. Unknown
     * values get the "unknown" label rather than a guess.
     */
    fun statusText(status: String): String = when (status) {
        "draft" -> tr("טיוטה", "Draft")
        "submitted" -> tr("הוגש לבדיקה", "Submitted")
        "approved" -> tr("אושר", "Approved")
        "rejected" -> tr("נדחה לתיקון", "Rejected for correction")
        else -> tr("מצב לא מוכר", "Unknown status")
    }

    /** Approval-history action text. Unknown values get an "unknown" label. */
    fun eventText(action: String): String = when (action) {
        "create" -> tr("נוצרה", "Created")
        "submit" -> tr("הוגשה", "Submitted")
        "approve" -> tr("אושרה", "Approved")
        "reject" -> tr("נדחתה", "Rejected")
        "reopen" -> tr("נפתחה מחדש", "Reopened")
        else -> tr("פעולה לא מוכרת", "Unknown action")
    }

    /**
     * Status notice text for the review screens. "localized" and
     * "plan_required" show the notice's own detail text; unknown codes get a
     * generic fallback.
     */
    fun noticeText(notice: Notice): String = when (notice.code) {
        "localized" -> notice.detail
        "invalid_period" -> tr(
            "תקופה לא תקינה.",
            "The period is not valid.",
        )
        "not_allowed" -> tr(
            "פעולה זו אינה זמינה לך בתקופה זו.",
            "This action is not available to you for this period.",
        )
        "reason_required" -> tr(
            "נדרשת סיבה מתועדת.",
            "A recorded reason is required.",
        )
        "reason_too_long" -> tr(
            "הסיבה ארוכה מ־2000 תווים.",
            "The reason is longer than 2000 characters.",
        )
        "approve_done" -> tr(
            "השעות אושרו בשרת.",
            "The hours were approved on the server.",
        )
        "reject_done" -> tr(
            "התקופה נדחתה לתיקון בשרת.",
            "The period was rejected for correction on the server.",
        )
        "reopen_done" -> tr(
            "התקופה נפתחה מחדש בשרת.",
            "The period was reopened on the server.",
        )
        "submit_done" -> tr(
            "התקופה הוגשה ונעולה עד החלטת המאשר.",
            "The period was submitted and is locked until the reviewer decides.",
        )
        "period_created" -> tr(
            "נוצרה טיוטת תקופה. הצג תצוגה מקדימה לפני הגשה.",
            "A draft period was created. Show a preview before submitting.",
        )
        "preview_ready" -> tr(
            "התצוגה המקדימה מוכנה. בדוק ואשר לפני הגשה.",
            "The preview is ready. Check and confirm before submitting.",
        )
        "no_period" -> tr(
            "בחר תקופה תחילה.",
            "Choose a period first.",
        )
        "queue_pending" -> tr(
            "יש שינויים מקומיים שטרם סונכרנו. סנכרן אותם לפני פעולה על תקופה.",
            "There are local changes that were not synced yet. Sync them before acting on a period.",
        )
        "plan_required" -> notice.detail
        "no_workspace" -> tr(
            "בחר סביבת עבודה תחילה.",
            "Choose a workspace first.",
        )
        "server" -> tr(
            "השרת דחה את הפעולה.",
            "The server rejected the action.",
        )
        "network" -> tr(
            "השרת לא הגיב. דבר לא שונה; נסה שוב.",
            "The server did not respond. Nothing was changed; try again.",
        )
        else -> tr(
            "הפעולה לא הושלמה. נסה שוב.",
            "The action was not completed. Try again.",
        )
    }
}
