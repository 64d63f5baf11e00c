/*
 * ReviewRules turns timesheet review replies into paths, list rows, allowed actions and action
 * requests. Workspace and period ids must be UUID-shaped. Actions depend on the period status, the
 * reply's permissions and whether the actor owns the period. Each request carries the period
 * version as ifMatch and the submission revision in its body. Status, event and notice labels fall
 * back to generic text for unknown codes.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReviewRulesTest {
    private val R = ReviewRules
    private val ws = "0a1b2c3d-0000-4000-8000-000000000001"
    private val pid = "0a1b2c3d-0000-4000-8000-000000000002"
    /**
     * Builds a detail reply with a period (version 4, submission revision 2) and permissions; a
     * null owner leaves user_id out.
     */
    private fun detail(status: String = "submitted", owner: String? = "worker", review: Boolean = true, reopen: Boolean = false, version: Long = 4) =
        JSONObject().put("period", JSONObject().put("id", pid).put("workspace_id", ws).put("status", status).put("version", version).put("submission_revision", 2)
            .apply { owner?.let { put("user_id", it) } })
            .put("permissions", JSONObject().put("review", review).put("reopen", reopen))
    /**
     * Returns the message of the IllegalArgumentException the block throws, or null if it throws
     * nothing; any other exception fails the cast and so the test.
     */
    private fun error(block: () -> Any) = runCatching(block).exceptionOrNull()?.let { (it as IllegalArgumentException).message }

    @Test fun pathsNeedUuidsAndAKnownScope() {
        assertEquals(listOf("/workspaces/$ws/timesheets?scope=review", "/workspaces/$ws/timesheets?scope=mine", null, null),
            listOf(ws to "review", ws to "mine", ws to "all", "$ws/x" to "mine").map { R.listPath(it.first, it.second) })
        assertEquals("/workspaces/$ws/timesheets/$pid", R.detailPath(ws, pid))
        // A query after the period id, or a workspace id that is not UUID-shaped, gives null.
        assertNull(R.detailPath(ws, "$pid?x=1")); assertNull(R.detailPath("w1", pid))
    }

    @Test fun listRows() {
        val body = JSONObject("{'items':['x',{'id':'p1','status':'submitted'},{'id':'$pid','status':'submitted','user_name':'Dana','from_date':'2024-05-01','to_date':'2024-05-31','timezone':'UTC'}," +
            "{'id':'${pid.replace('2', '3')}','status':'draft'}]}")
        // Review mode keeps only submitted rows. In both modes the string item and the row with
        // the non-UUID id "p1" are dropped.
        assertEquals(listOf(ReviewPeriod(pid, "Dana", "2024-05-01", "2024-05-31", "UTC", "submitted")), R.listRows(body, true))
        assertEquals(listOf("submitted", "draft"), R.listRows(body, false).map { it.status })
    }

    @Test fun allowedActions() {
        // A reviewer who does not own a submitted period may approve and reject, and may also
        // reopen when given that permission.
        assertEquals(listOf("approve", "reject", "reopen"), R.allowedActions(detail(reopen = true), "boss"))
        // The owner loses approve and reject but keeps reopen.
        assertEquals(listOf("reopen"), R.allowedActions(detail(reopen = true), "worker"))
        // With no user_id in the period, an empty actor id does not count as the owner.
        assertEquals(listOf("approve", "reject"), R.allowedActions(detail(owner = null), ""))
        assertEquals(listOf("reopen"), R.allowedActions(detail("approved", reopen = true), "boss"))
        // A draft, a missing review permission, a missing permissions object or an empty reply
        // each give no actions.
        for (none in listOf(detail("draft", reopen = true), detail(review = false), detail().apply { remove("permissions") }, JSONObject()))
            assertTrue(R.allowedActions(none, "boss").isEmpty())
    }

    @Test fun reasonRequiredAndCapped() {
        // A reason is optional for approve but required for reject and reopen. The limit counts
        // code points: 2000 emoji (4000 UTF-16 units) pass, while 2001 letters fail.
        assertEquals(listOf(null, "reason_required", "reason_required", null, "reason_too_long"), listOf("approve" to "", "reject" to "  ", "reopen" to "",
            "reject" to "\uD83D\uDE00".repeat(2000), "approve" to "a".repeat(2001)).map { R.reasonProblem(it.first, it.second) })
    }

    @Test fun actionRequestShape() {
        val request = R.actionRequest(detail(), "boss", "reject", "  wrong hours ")
        assertEquals("/workspaces/$ws/timesheets/$pid/reject", request.path)
        assertEquals(4L, request.ifMatch)
        assertEquals(2, request.body.getInt("expected_submission_revision")); assertEquals("wrong hours", request.body.getString("reason"))
        // A blank reason on approve leaves the reason key out.
        assertFalse(R.actionRequest(detail(), "boss", "approve", " ").body.has("reason"))
    }

    @Test fun actionRequestRefusesWhatCannotBeSent() {
        val cases = listOf(JSONObject() to "approve", detail(version = 0) to "approve", detail().apply { getJSONObject("period").put("workspace_id", "w1") } to "approve",
            detail(owner = "boss") to "approve", detail() to "reopen", detail() to "reject")
        // A missing period, version 0 and a non-UUID workspace all count as no_period. The owner
        // approving, or reopen without its permission, is not_allowed.
        assertEquals(listOf("no_period", "no_period", "no_period", "not_allowed", "not_allowed", "reason_required"),
            cases.map { (d, action) -> error { R.actionRequest(d, "boss", action, if (action == "reopen") "why" else "") } })
        assertEquals("reason_too_long", error { R.actionRequest(detail(), "boss", "approve", "a".repeat(2001)) })
    }

    @Test fun confirmedAndStaleReplies() {
        assertTrue(R.confirmed(200, JSONObject("{'period':{}}")))
        assertFalse(R.confirmed(200, JSONObject())); assertFalse(R.confirmed(201, JSONObject("{'period':{}}")))
        // 412, 409 and 404 count as stale; 400 and 500 do not.
        assertEquals(listOf(true, true, true, false, false), listOf(412, 409, 404, 400, 500).map(R::staleReply))
    }

    @Test fun detailReadsPeriodSubmissionAndHistory() {
        // The entry snapshot holds one entry and a bare number, which detail skips.
        val body = detail(reopen = true).put("submission", JSONObject("{'total_seconds':5400,'entry_snapshot':[{'description':'A','start_at':'s','duration_seconds':5400},3]}"))
            .put("history", JSONObject("{'h':[{'action':'submit','actor_name':'Dana','created_at':'t1','period_version':3,'reason':''},{'action':'reopen','actor_name':'Boss','created_at':'t2','period_version':4,'reason':'fix'}]}").getJSONArray("h"))
        body.getJSONObject("period").put("last_reason", "fix").put("from_date", "2024-05-01")
        // The third argument supplies the user name in the result.
        val d = R.detail(body, "boss", "Dana")
        assertEquals(listOf(pid, "worker", "Dana", "2024-05-01", "submitted", "fix"), listOf(d.id, d.userId, d.userName, d.from, d.status, d.lastReason))
        assertEquals(4L, d.version); assertEquals(2, d.revision); assertEquals(5400L, d.totalSeconds)
        assertEquals(listOf(ReviewEntry("A", "s", 5400)), d.entries)
        assertEquals(listOf(ReviewEvent("submit", "Dana", "t1", 3, ""), ReviewEvent("reopen", "Boss", "t2", 4, "fix")), d.history)
        assertEquals(listOf("approve", "reject", "reopen"), d.actions)
        val bare = R.detail(detail(), "worker", "")
        // Without submission or history, totalSeconds is null and the lists are empty. The owner
        // with no reopen permission gets no actions.
        assertNull(bare.totalSeconds); assertTrue(bare.entries.isEmpty() && bare.history.isEmpty() && bare.actions.isEmpty())
        assertTrue(runCatching { R.detail(JSONObject(), "boss", "") }.isFailure)
    }

    @Test fun labelsFallBackForUnknownValues() {
        // The language is global, so it is saved here and restored in finally.
        val before = I18n.language
        try {
            I18n.language = AppLanguage.EN
            assertEquals(listOf("Draft", "Submitted", "Approved", "Rejected for correction", "Unknown status"),
                listOf("draft", "submitted", "approved", "rejected", "reopened").map(R::statusText))
            assertEquals(listOf("Created", "Submitted", "Approved", "Rejected", "Reopened", "Unknown action"),
                listOf("create", "submit", "approve", "reject", "reopen", "edit").map(R::eventText))
            // A notice built with its own text shows that text.
            assertEquals("text", R.noticeText(Notice(false, "localized", "text")))
            val generic = R.noticeText(Notice(false, "zzz"))
            // Each known code must map to text other than the fallback for an unknown code.
            for (c in listOf("no_period", "not_allowed", "reason_required", "reason_too_long")) assertNotEquals(c, generic, R.noticeText(Notice(false, c)))
        } finally { I18n.language = before }
    }
}
