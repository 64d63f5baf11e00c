/*
 * RecentSuggestions.from turns time entries into at most one suggestion per description, newest
 * first, cut by an optional limit. These tests fix how it groups, filters and clamps.
 */
package app.usetimer

import org.junit.Assert.*
import org.junit.Test

class RecentSuggestionsTest {
    /**
     * The start argument serves as the entry id, the day of the month and the tag suffix.
     */
    private fun e(d: String, start: String, project: String? = null, deleted: Boolean = false, billable: Boolean = false) =
        TimeEntry(start, d, project, "2024-05-${start}T10:00:00Z", null, 1, billable, deleted = deleted, tagIds = listOf("t$start"))

    @Test fun latestPerDescription() {
        val list = RecentSuggestions.from(listOf(
            e("Design", "01", "p1"), e(" design ", "03", "p2", billable = true), e("Review", "02"),
            e("Gone", "05", deleted = true), e("  ", "04"),
        ))
        // "Design" and " design " merge into the newer, trimmed one (day 03, p2, billable); the
        // deleted and blank entries drop out.
        assertEquals(listOf(RecentSuggestion("design", "p2", listOf("t03"), true), RecentSuggestion("Review", null, listOf("t02"), false)), list)
    }

    @Test fun limitIsAppliedAndClamped() {
        val many = (10..31).map { e("Task $it", "$it") }
        assertEquals(listOf("Task 31", "Task 30"), RecentSuggestions.from(many, 2).map { it.description })
        assertEquals(5, RecentSuggestions.from(many).size)
        // With 22 entries, 50 giving 20 shows a maximum of 20, and -1 gives nothing.
        assertEquals(20, RecentSuggestions.from(many, 50).size)
        assertTrue(RecentSuggestions.from(many, -1).isEmpty())
    }
}
