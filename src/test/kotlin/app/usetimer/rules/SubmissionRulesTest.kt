/*
 * SubmissionRules decides whether a timesheet period may be prepared and submitted. It reads the
 * monthly submission allowance from a list reply or from a plan-limit error, and it builds the
 * create and submit bodies. canSubmit needs a clean server preview, an empty upload queue and a
 * held lock. Boundary splits must be confirmed, and for a first submission only, the allowance
 * must not be used up.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubmissionRulesTest {
    private val S = SubmissionRules
    /**
     * Limited to 2 with 2 used; each test sets the remaining count.
     */
    private fun allowance(remaining: Int?) = SubmissionAllowance(true, 2, 2, remaining, "2024-05", "", "")
    /**
     * A submittable preview with checksum "abc". A null revision leaves out the period object, and
     * extra appends raw JSON members.
     */
    private fun preview(revision: Int? = 0, extra: String = "") =
        JSONObject("{'can_submit':true,'entries_checksum':'abc','blockers':[],'boundary_splits':[]$extra}")
            .apply { revision?.let { put("period", JSONObject().put("submission_revision", it)) } }

    @Test fun createBodyChecksDatesOrderAndZone() {
        val body = S.createBody("2024-05-01", "2024-05-01", " Asia/Jerusalem ")
        assertEquals(listOf("2024-05-01", "2024-05-01", "Asia/Jerusalem"), listOf("from_date", "to_date", "timezone").map(body::getString))
        // Refused: end before start, an impossible date, a signed year, an unpadded month and day,
        // and a blank zone.
        for ((from, to, zone) in listOf(Triple("2024-05-02", "2024-05-01", "UTC"), Triple("2024-02-30", "2024-03-01", "UTC"),
            Triple("+2024-05-01", "2024-05-02", "UTC"), Triple("2024-5-1", "2024-05-02", "UTC"), Triple("2024-05-01", "2024-05-02", " ")))
            assertTrue("$from $to", runCatching { S.createBody(from, to, zone) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun onlyTheOwnerPreparesADraftOrRejected() {
        fun d(user: String, status: String, submit: Boolean = true) =
            JSONObject().put("period", JSONObject().put("user_id", user).put("status", status)).put("permissions", JSONObject().put("submit", submit))
        // Only the owner may prepare, only in draft or rejected, and only with the submit
        // permission. Two empty user ids do not match.
        assertEquals(listOf(true, true, false, false, false, false, false), listOf(d("u1", "draft") to "u1", d("u1", "rejected") to "u1",
            d("u1", "submitted") to "u1", d("u2", "draft") to "u1", d("", "draft") to "", d("u1", "draft", false) to "u1",
            d("u1", "draft").apply { remove("permissions") } to "u1").map { S.canPrepare(it.first, it.second) })
    }

    @Test fun canSubmitNeedsACleanConfirmedPreview() {
        fun can(p: JSONObject? = preview(), queueEmpty: Boolean = true, lock: Boolean = true, splits: Boolean = false) = S.canSubmit(p, queueEmpty, lock, splits)
        assertTrue(can())
        assertFalse(can(null, splits = true)); assertFalse(can(queueEmpty = false)); assertFalse(can(lock = false))
        // Each of these blocks even when splits are confirmed.
        for (x in listOf("'can_submit':false", "'entries_checksum':' '", "'blockers':[{}]")) assertFalse(x, can(preview(extra = ",$x"), splits = true))
        val splits = preview(extra = ",'boundary_splits':[{}]")
        // Boundary splits in the preview need the caller's confirmation.
        assertFalse(can(splits)); assertTrue(can(splits, splits = true))
    }

    @Test fun exhaustedAllowanceBlocksFirstOnly() {
        fun can(revision: Int?, left: Int?) = S.canSubmit(preview(revision), true, true, false, allowance(left))
        // Only a first submission (revision 0) is blocked when none remain. A resubmission, an
        // unknown revision or an unknown remaining count passes.
        assertEquals(listOf(false, true, true, true, true), listOf(can(0, 0), can(1, 0), can(null, 0), can(0, 1), can(0, null)))
        assertFalse(S.firstSubmissionBlocked(allowance(0).copy(limited = false), 0))
    }

    @Test fun allowanceFromTheListReply() {
        fun read(o: String) = S.allowance(JSONObject("{'submission_allowance':$o}"))
        assertEquals(SubmissionAllowance(true, 2, 1, 1, "2024-05", "r", "u"), read("{'limited':true,'limit':2,'used':1,'remaining':1,'month':'2024-05','resets_at':'r','upgrade_url':'u'}"))
        // A whole-number double such as 3.0 is accepted as the limit.
        assertEquals(3, read("{'limited':true,'limit':3.0,'remaining':0}")!!.limit)
        // An unlimited allowance ignores the other fields and fills in defaults.
        assertEquals(SubmissionAllowance(false, null, 0, null, "", "", ""), read("{'limited':false,'used':'x'}"))
        // A limited reply needs a remaining count. A fractional limit, a negative remaining count
        // or a non-boolean limited gives null.
        for (bad in listOf("{'limited':true,'limit':2}", "{'limited':true,'limit':2.5,'remaining':1}", "{'limited':true,'limit':2,'remaining':-1}", "{'limited':'yes','limit':2,'remaining':1}"))
            assertNull(bad, read(bad))
    }

    @Test fun allowanceFromALimitError() {
        fun read(e: String) = S.allowanceFromLimit(JSONObject("{'error':$e}"))
        // Without used, the error reads as the limit fully used: used 5, remaining 0.
        assertEquals(SubmissionAllowance(true, 5, 5, 0, "2024-05", "", ""), read("{'code':'PLAN_LIMIT_TIMESHEETS','limit':5,'month':'2024-05'}"))
        assertEquals(4, read("{'code':'PLAN_LIMIT_TIMESHEETS','limit':5,'used':4}")!!.used)
        // Another error code, or a limit given as a string, gives null.
        assertNull(read("{'code':'PLAN_REQUIRED','limit':5}")); assertNull(read("{'code':'PLAN_LIMIT_TIMESHEETS','limit':'5'}"))
    }

    @Test fun allowanceTextAndLimitText() {
        val before = I18n.language
        try {
            I18n.language = AppLanguage.EN
            assertNull(S.allowanceText(allowance(1).copy(limited = false)))
            // No text is given when the plan is unlimited or the remaining count is unknown.
            assertNull(S.allowanceText(allowance(null)))
            assertTrue(S.allowanceText(allowance(0))!!.startsWith("No submissions left this month (Your plan includes 2 submissions"))
            assertTrue(S.allowanceText(allowance(1))!!.startsWith("1 submission left"))
            assertTrue(S.allowanceText(allowance(3))!!.startsWith("3 submissions left"))
            assertEquals(AccountForms.timesheetLimitText(2), S.limitText(null))
        } finally { I18n.language = before }
    }

    @Test fun submitBodyWireShape() {
        // Compared as a string, so the key order and the false from the second argument are both
        // fixed.
        assertEquals("{\"entries_checksum\":\"abc\",\"local_queue_empty\":true,\"confirm_boundary_splits\":false}", S.submitBody(preview(), false).toString())
    }
}
