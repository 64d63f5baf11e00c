/*
 * Exercises timesheet periods on the reviews tab, from two sides. As a reviewer, the test decides
 * on another user's submission, and as a user it prepares and submits its own period. Tests change
 * the stub server directly under synchronized(server) to add entries, resubmit or lower plan
 * limits, then refresh the UI. Server state is read back through the period getter. The decide
 * helper presses a button, optionally types a reason, confirms and waits for the notice, so
 * refused and accepted decisions share one path.
 */
package app.usetimer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import app.usetimer.stubs.previewOf
import app.usetimer.stubs.submit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewJobsTest : JobTest() {
    private val period get() = synchronized(server) { server.periods.values.first { it.userId == user("avi@example.com").id } }

    /**
     * True when at least one node with this text is enabled, so a disabled button reads as false.
     */
    private fun enabled(text: String) = compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun decide(button: String, confirm: String, reason: String? = null, notice: String) {
        press(button)
        reason?.let { type(tr("סיבה", "Reason"), it) }
        press(confirm)
        awaitText(notice)
    }

    @Test
    fun reviewsListsOpensAndDecidesPeriods() {
        signIn()
        tab(4)
        press(tr("רענן", "Refresh"))
        awaitText("Avi Cohen")
        press(tr("שלי", "Mine"))
        // Mine hides other users' periods, so Avi's submission drops out of the list.
        awaitText("No periods to show.")
        assertFalse(shown("Avi Cohen"))
        press(tr("לבדיקה", "To review"))
        press("Avi Cohen")
        awaitText("Version 2 · submission 1")
        assertTrue(shown("20:00:00") && shown("Landing page build"))
        press(tr("סגור", "Close"))
        awaitText(tr("בחר תקופה", "Choose period"))
        assertFalse(shown("Version 2"))
        press("Avi Cohen")
        val reject = tr("דחה לתיקון", "Reject for correction")
        decide(tr("דחה", "Reject"), reject, notice = "A recorded reason is required.")
        decide(tr("דחה", "Reject"), reject, "x".repeat(2001), "The reason is longer than 2000 characters.")
        // Both an empty reason and one of 2001 characters are refused, and the period stays
        // submitted.
        assertEquals("submitted", period.status)
        decide(tr("דחה", "Reject"), reject, "Missing Friday notes", "The period was rejected for correction on the server.")
        awaitText("Last reason: Missing Friday notes")
        assertEquals("rejected" to "Missing Friday notes", period.status to period.lastReason)
        // Resubmits as Avi using the checksum from a fresh preview, so a refresh shows a later
        // version and a second submission.
        synchronized(server) { period.let { server.submit(user("avi@example.com"), it, server.previewOf(it).getString("entries_checksum"), true) } }
        press(tr("סגור", "Close"))
        press(tr("רענן", "Refresh"))
        awaitText("Submitted · Asia/Jerusalem")
        press("Avi Cohen")
        awaitText("Version 4 · submission 2")
        decide(tr("אשר", "Approve"), tr("אשר", "Approve"), notice = "The hours were approved on the server.")
        assertEquals("approved", period.status)
        // Reopening an approved period needs a reason and returns it to draft.
        decide(tr("פתח מחדש", "Reopen"), tr("פתח מחדש", "Reopen"), "Correct Tuesday", "The period was reopened on the server.")
        assertEquals("draft", period.status)
        press(tr("סגור", "Close"))
        press(tr("רק תקופות שהוגשו", "Submitted periods only"))
        awaitText("No periods to show.")
        // The submitted-only toggle hides the draft, and pressing it again shows it.
        press(tr("רק תקופות שהוגשו", "Submitted periods only"))
        awaitText("Draft · Asia/Jerusalem")
    }

    @Test
    fun preparesAndSubmitsAPeriodWithinTheAllowance() {
        signIn()
        val zone = ZoneId.of("Asia/Jerusalem")
        val today = LocalDate.now(zone)
        val dana = user()
        val ws = server.workspaces.values.first()
        // Creates a finished entry for Dana on the server, starting at the given Jerusalem local
        // time and lasting the given minutes.
        fun add(text: String, day: LocalDate, from: String, minutes: Long) = synchronized(server) {
            val start = day.atTime(LocalTime.parse(from)).atZone(zone).toInstant()
            server.newEntry(dana, ws, server.uuid(), JSONObject().put("description", text), start, start.plusSeconds(minutes * 60))
        }
        val overlap = add("Overlap", today.minusDays(2), "11:00", 60)
        // This entry runs from 23:30 to 00:30 the next day, so it crosses the end of the period
        // chosen below.
        add("Late call", today.minusDays(1), "23:30", 60)
        tab(4)
        press(tr("שלי", "Mine"))
        awaitText("2 submissions left this month (Your plan includes 2 submissions per month")
        fun choose(from: LocalDate, to: LocalDate) {
            press(tr("בחר תקופה", "Choose period"))
            type(tr("מתאריך", "From"), from.toString())
            type(tr("עד תאריך", "To"), to.toString())
            press(tr("אישור", "OK"))
        }
        // A start after the end is refused with the format message, and no period is created.
        choose(today.minusDays(1), today.minusDays(3))
        awaitText("Enter a valid period: dates as YYYY-MM-DD, a start that is not after the end, and a time zone")
        choose(today.minusDays(3), today.minusDays(1))
        awaitText("A draft period was created. Show a preview before submitting.")
        press(tr("הכן הגשה", "Prepare submission"))
        awaitText("Blocks submission: \"Client review\" and \"Overlap\" overlap")
        // Marking the overlapping entry deleted on the server clears the blocker for the next
        // preview.
        synchronized(server) { overlap.deletedAt = java.time.Instant.now() }
        press(tr("הכן הגשה", "Prepare submission"))
        awaitText("Total to submit: 04:00:00 · 3 entries")
        // Only the Late call entry crosses the boundary, hence one split.
        awaitText("Entries that cross the period boundary will be split: 1")
        val submit = tr("הגש", "Submit")
        assertFalse(enabled(submit))
        press(tr("אני מבין שההגשה נועלת את השעות בתקופה עד החלטת המאשר", "I understand that submitting locks the hours in this period until the reviewer decides"))
        // Submit stays disabled after the first confirmation and enables only once the split is
        // also confirmed.
        assertFalse(enabled(submit))
        press(tr("אני מאשר את פיצול הרשומות בגבול התקופה", "I confirm splitting entries at the period boundary"))
        press(submit)
        awaitText("The period was submitted and is locked until the reviewer decides.")
        synchronized(server) {
            assertEquals("submitted", server.periods.values.first { it.userId == dana.id }.status)
            // Splitting at the boundary leaves two Late call entries on the server.
            assertEquals(2, server.entries.values.count { it.description == "Late call" })
        }
        awaitText("1 submission left this month")
        // With the free plan lowered to one submission, the one already used exhausts this month.
        server.planLimits = mapOf("free" to 1)
        press(tr("סגור", "Close"))
        choose(today.minusDays(10), today.minusDays(5))
        press(tr("רענן", "Refresh"))
        awaitText("No submissions left this month (Your plan includes 1 submissions per month")
        awaitText("Your plan includes 1 timesheet submissions per calendar month, and this month’s are used.")
        // Preparing a new submission is then disabled.
        assertFalse(enabled(tr("הכן הגשה", "Prepare submission")))
    }
}
