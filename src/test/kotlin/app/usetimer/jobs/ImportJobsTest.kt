/*
 * Takes the Import tab through the life of an import. A 60-row CSV is previewed, started, paused,
 * resumed and cancelled. After that, a 2-row CSV runs to completion and is reconciled. Files reach
 * the app through pickDocument, which answers its open-document picker. The steps are followed
 * through the "Status: …" text, while the server's import records and entries confirm the outcome.
 */
package app.usetimer

import android.content.Intent
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import org.junit.Test

class ImportJobsTest : JobTest() {
    /**
     * Truncating an Instant to days gives midnight UTC, taken 40 days back.
     */
    private val dayOne = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(40, ChronoUnit.DAYS)

    /**
     * Row i starts i hours after dayOne and lasts 30 minutes. For example, csv(2) gives "Imported
     * 0" from 00:00 to 00:30 and "Imported 1" from 01:00 to 01:30.
     */
    private fun csv(rows: Int) = "start,stop,description,project\n" + (0 until rows).joinToString("") {
        val start = dayOne.plus(it.toLong(), ChronoUnit.HOURS)
        "$start,${start.plus(30, ChronoUnit.MINUTES)},Imported $it,Website\n"
    }

    private fun summary(text: String) = awaitText("Status: $text")

    /**
     * Waits for the file to be ready with an empty summary before pressing Preview, which then
     * reports 0 of the given row count.
     */
    private fun preview(source: String, rows: Int) {
        type(tr("שם מקור", "Source name"), source)
        press(tr("בחר קובץ", "Choose file"))
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, "$source.csv", csv(rows))
        await("the file") { state.importReady && state.importSummary.isEmpty() && !state.busy }
        press(tr("תצוגה מקדימה", "Preview"))
        summary("Preview · 0 of $rows")
    }

    private fun importedOn() = entriesOf().count { it.description.startsWith("Imported") }

    @Test
    fun importsPausesResumesCancelsAndReconciles() {
        signIn()
        tab(2)
        awaitText(tr("בחר קובץ", "Choose file"))
        // Choose file stays disabled until ownership of the entries is confirmed.
        assertTrue(compose.onAllNodes(hasText(tr("בחר קובץ", "Choose file")) and isEnabled()).fetchSemanticsNodes().isEmpty())
        press(tr("אני מאשר שהרשומות שייכות לי", "I confirm these entries are mine"))
        preview("Big", 60)
        // A second press of Preview starts the import itself, and the status moves to In progress.
        press(tr("תצוגה מקדימה", "Preview"))
        summary("In progress")
        press(tr("השהה", "Pause"))
        summary("Paused")
        press(tr("המשך", "Resume"))
        summary("In progress")
        press(tr("בטל", "Cancel"))
        // Cancelling asks for confirmation before the import stops.
        press(tr("בטל את הייבוא", "Cancel the import"))
        summary("Cancelled")
        preview("Small", 2)
        press(tr("תצוגה מקדימה", "Preview"))
        // Reads the server's import records under the same lock that entriesOf uses.
        await("the import to finish") { synchronized(server) { server.imports.values.last().state == "completed" } }
        press(tr("רענן", "Refresh"))
        press("Small · Completed")
        press(tr("יישוב", "Reconcile"))
        awaitText("Matched 2 · missing 0 · changed 0")
        assertEquals(listOf("Small · Completed", "Big · Cancelled"), state.importHistory.map { it.name })
        // Only the two rows of the completed import reached the server.
        assertEquals(2, importedOn())
    }
}
