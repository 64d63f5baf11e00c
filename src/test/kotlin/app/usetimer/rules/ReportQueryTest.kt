/*
 * ReportQuery builds the filter object for a report request and merges later pages into a report
 * already loaded. A page is merged only into the same snapshot while the report still says more
 * rows follow. Each merge takes the cursor and has_more from the page and keeps report fields such
 * as total.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReportQueryTest {
    @Test fun filtersCarryOnlyWhatWasChosen() {
        // A blank project, a blank search and a null billable add no keys, while a false billable
        // is kept.
        assertEquals("{}", ReportQuery.filters(" ", null, "   ").toString())
        val f = ReportQuery.filters("p1", false, "  design  ")
        assertEquals("[\"p1\"]", f.getJSONArray("project_ids").toString())
        assertTrue(f.has("billable")); assertFalse(f.getBoolean("billable"))
        assertEquals("design", f.getString("search"))
        // Search text is limited to 4096 characters.
        assertEquals(4096, ReportQuery.filters(null, true, " " + "x".repeat(5000)).getString("search").length)
    }

    @Test fun appendPageAddsRows() {
        val report = JSONObject("{'snapshot_id':'s1','rows':[{'id':1}],'has_more':true,'next_cursor':'c1','total':9}")
        val merged = ReportQuery.appendPage(report, JSONObject("{'snapshot_id':'s1','rows':[{'id':2},{'id':3}],'has_more':true,'next_cursor':'c2'}"))
        assertEquals(3, merged.getJSONArray("rows").length()); assertEquals(3, merged.getJSONArray("rows").getJSONObject(2).getInt("id"))
        assertEquals("c2", merged.getString("next_cursor")); assertTrue(merged.getBoolean("has_more")); assertEquals(9, merged.getInt("total"))
        val last = ReportQuery.appendPage(merged, JSONObject("{'snapshot_id':'s1','rows':[]}"))
        // A page with no rows or has_more ends the report: has_more becomes false and next_cursor
        // is present but JSON null.
        assertFalse(last.getBoolean("has_more")); assertTrue(last.has("next_cursor") && last.isNull("next_cursor"))
    }

    @Test fun pageOfAnotherOrFinishedReportIsRefused() {
        val page = JSONObject("{'snapshot_id':'s1','rows':[{'id':2}]}")
        // Refused: another snapshot, an empty snapshot id, and a report whose has_more is false or
        // absent.
        for (report in listOf("{'snapshot_id':'s2','has_more':true}", "{'snapshot_id':'','has_more':true}", "{'snapshot_id':'s1','has_more':false}", "{'snapshot_id':'s1'}"))
            assertTrue(report, runCatching { ReportQuery.appendPage(JSONObject(report), page) }.exceptionOrNull() is IllegalArgumentException)
    }
}
