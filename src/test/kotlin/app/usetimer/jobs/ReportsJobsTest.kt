/*
 * Checks report generation and export on the Reports tab against the stub server. The report
 * helper picks a report type, fills From and To, presses Generate and waits until the app is idle.
 * It also waits until either the row list was replaced or an error appeared, so each later
 * assertion sees a finished run. One test covers date validation, paging and filters, and the
 * other writes csv, xlsx and json exports to files picked through a create-document intent.
 */
package app.usetimer

import android.content.Intent
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportsJobsTest : JobTest() {
    /**
     * From defaults to twenty days back, and To is always today.
     */
    private fun report(type: String, from: String = LocalDate.now().minusDays(20).toString()) {
        press(type)
        type(tr("מתאריך", "From"), from)
        type(tr("עד תאריך", "To"), LocalDate.now().toString())
        val before = state.reportRows
        press(tr("הפק דוח", "Generate report"))
        // The identity check (!==) notices a new result list even when its contents equal the old
        // one, and the error branch ends the wait when the dates are refused.
        await("the report") { !state.busy && (state.reportRows !== before || error().isNotEmpty()) }
    }

    @Test
    fun generatesFilteredAndPagedReports() {
        signIn()
        tab(1)
        // A From of tomorrow lies after To, so the ordering error is expected instead of rows.
        report(tr("מפורט", "Detailed"), LocalDate.now().plusDays(1).toString())
        awaitText("The end must be at least one second after the start.")
        report(tr("מפורט", "Detailed"))
        assertEquals(10, state.reportRows.size)
        assertTrue(shown("Showing some rows of the server snapshot"))
        press(tr("טען עוד", "Load more"))
        // The first page holds 10 rows, and Load more brings the total to 12 and then disappears.
        await("12 rows") { state.reportRows.size == 12 && !shown(tr("טען עוד", "Load more")) }
        assertTrue(shown("Client review · Website · Dana Levi"))
        pick(tr("קיבוץ", "Group by"), "client")
        pick(tr("פרויקט", "Project"), "Website")
        pick(tr("חיוב", "Billing"), "billable")
        type(tr("חיפוש", "Search"), "review")
        report(tr("סיכום", "Summary"))
        assertEquals(listOf("Acme Ltd"), state.reportRows.map { it.label })
        awaitText("03:30:00")
        // 03:30:00 is 3.5 h × 3600 = 12600 raw seconds, the value shown for the single Acme Ltd
        // group.
        awaitText("label=Acme Ltd, raw=12600")
    }

    @Test
    fun exportsReportToPickedFiles() {
        signIn()
        tab(1)
        report(tr("סיכום", "Summary"))
        for (format in listOf("csv", "xlsx", "json")) {
            press(format)
            val file = pickDocument(Intent.ACTION_CREATE_DOCUMENT, "timer-report.$format")
            await("$format written") { file.length() > 0 && !state.busy }
            val text = file.readText()
            when (format) {
                "csv" -> assertTrue(text, text.startsWith("label,raw_seconds,rounded_seconds,revenue_ILS\r\nInternal,9000,") && "Website" in text)
                "xlsx" -> assertTrue(text.startsWith("PK"))
                else -> assertEquals(state.reportRows.size, JSONObject(text).getJSONArray("rows").length())
            }
        }
    }
}
