/*
 * Checks timesheet submission periods, decides whether a period can be prepared and submitted, and
 * builds the JSON bodies for those requests. Allowance data comes from a list response's
 * "submission_allowance" object or from a PLAN_LIMIT_TIMESHEETS error body. Both paths share
 * intOrNull, and the result feeds canSubmit through firstSubmissionBlocked and the user-facing
 * text from allowanceText. submitBody reads entries_checksum strictly, so it fits a preview that
 * canSubmit has accepted.
 */
package app.usetimer

import java.time.LocalDate
import org.json.JSONObject

object SubmissionRules {
    private val date = Regex("\\d{4}-\\d{2}-\\d{2}")
    fun createBody(fromDate: String, toDate: String, zone: String): JSONObject {
        // The regex must match the whole string, and LocalDate.parse still rejects impossible
        // dates such as 2024-02-30, which become null.
        val start = fromDate.takeIf(date::matches)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val end = toDate.takeIf(date::matches)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // Equal dates pass, so a one-day period like 2024-03-01 to 2024-03-01 is valid; the date
        // strings are sent unchanged while the zone is trimmed.
        require(start != null && end != null && !start.isAfter(end) && zone.isNotBlank()) {
            tr("הזן תקופה תקינה: תאריכים בתבנית YYYY-MM-DD, התחלה שאינה אחרי הסיום, ואזור זמן", "Enter a valid period: dates as YYYY-MM-DD, a start that is not after the end, and a time zone")
        }
        return JSONObject().put("from_date", fromDate).put("to_date", toDate).put("timezone", zone.trim())
    }
    fun canPrepare(detail: JSONObject, viewerId: String): Boolean {
        val period = detail.optJSONObject("period") ?: return false
        val permissions = detail.optJSONObject("permissions") ?: return false
        // A blank viewer id is refused outright, so it cannot match a blank user_id.
        return viewerId.isNotBlank() && period.optString("user_id") == viewerId && permissions.optBoolean("submit") && period.optString("status") in setOf("draft", "rejected")
    }
    fun canSubmit(preview: JSONObject?, queueEmpty: Boolean, confirmLock: Boolean, confirmSplits: Boolean, allowance: SubmissionAllowance? = null): Boolean {
        val p = preview ?: return false
        // A missing period or revision reads as -1, never 0, so an unknown revision does not
        // block.
        val revised = firstSubmissionBlocked(allowance, p.optJSONObject("period")?.optInt("submission_revision", -1) ?: -1)
        // Boundary splits need confirmation only when the array is non-empty.
        return !revised && p.optBoolean("can_submit") && p.optString("entries_checksum").isNotBlank() && (p.optJSONArray("blockers")?.length() ?: 0) <= 0 && ((p.optJSONArray("boundary_splits")?.length() ?: 0) <= 0 || confirmSplits) && queueEmpty && confirmLock
    }
    // An absent, null or non-integer value reads as "unknown" rather than 0,
    // so a broken payload is not mistaken for a real zero allowance.
    private fun intOrNull(o: JSONObject, k: String): Int? {
        val value = o.opt(k) as? Number ?: return null
        // For example, 2.5 becomes 2.0 after toInt, differs, and yields null, while 3.0 yields 3.
        if (value.toDouble() != value.toInt().toDouble()) return null
        // Submission counts are never negative; a negative value is treated
        // as unknown too.
        val count = value.toInt()
        return if (count >= 0) count else null
    }
    fun allowance(list: JSONObject?): SubmissionAllowance? = list?.optJSONObject("submission_allowance")?.let(::allowanceOf)
    fun allowanceFromLimit(body: JSONObject?): SubmissionAllowance? = body?.optJSONObject("error")?.takeIf { it.optString("code") == "PLAN_LIMIT_TIMESHEETS" }?.let {
        // Only a valid limit builds an allowance; an absent or invalid used
        // count falls back to the limit.
        val limit = intOrNull(it, "limit") ?: return null
        // Remaining is fixed at 0 for this error; with limit 2 and no valid used count, used
        // becomes 2.
        SubmissionAllowance(true, limit, intOrNull(it, "used") ?: limit, 0, it.optString("month"), it.optString("resets_at"), it.optString("upgrade_url"))
    }
    private fun allowanceOf(o: JSONObject): SubmissionAllowance? {
        // A missing or non-boolean "limited" rejects the whole object; an unlimited allowance may
        // keep null numbers, and used defaults to 0.
        val limited = o.opt("limited") as? Boolean ?: return null
        val limit = intOrNull(o, "limit")
        val remaining = intOrNull(o, "remaining")
        // A limited allowance missing either number is malformed.
        if (limited && (limit == null || remaining == null)) return null
        val used = intOrNull(o, "used") ?: 0
        return SubmissionAllowance(limited, limit, used, remaining, o.optString("month"), o.optString("resets_at"), o.optString("upgrade_url"))
    }
    fun allowanceText(status: SubmissionAllowance?): String? {
        val s = status ?: return null
        if (!s.limited) return null
        val limit = s.limit ?: return null
        val remaining = s.remaining ?: return null
        val available = when {
            // A negative remaining count is shown the same as zero.
            remaining <= 0 -> tr("לא נותרו הגשות החודש", "No submissions left this month")
            remaining == 1 -> tr("נותרה הגשה אחת החודש", "1 submission left this month")
            else -> tr("נותרו $remaining הגשות החודש", "$remaining submissions left this month")
        }
        return "$available ${tr("(המסלול שלך כולל $limit הגשות בחודש; הגשה חוזרת של אותה תקופה אינה נספרת. הגשות ללא הגבלה במסלולי Pro ו־Team.)", "(Your plan includes $limit submissions per month; resubmitting the same period does not count. Unlimited submissions on the Pro and Team plans.)")}"
    }
    /**
     * A null remaining reads as 1, so it never blocks; a revision other than 0 is never blocked
     * either.
     */
    fun firstSubmissionBlocked(status: SubmissionAllowance?, revision: Int): Boolean = status?.let { it.limited && (it.remaining ?: 1) <= 0 && revision == 0 } ?: false
    /**
     * A null limit falls back to 2.
     */
    fun limitText(limit: Int?): String = AccountForms.timesheetLimitText(limit ?: 2)
    /**
     * local_queue_empty is always sent as true, and getString throws if the checksum is absent.
     */
    fun submitBody(preview: JSONObject, confirmSplits: Boolean): JSONObject = JSONObject().put("entries_checksum", preview.getString("entries_checksum")).put("local_queue_empty", true).put("confirm_boundary_splits", confirmSplits)
}
