/*
 * Builds the filter object for a report request and joins paged report results. appendPage parses
 * a copy of the report and adds the page's rows after the existing ones. It then takes has_more
 * and next_cursor from the page. Pages must therefore be applied in order, each onto the result of
 * the previous call.
 */
package app.usetimer

import org.json.JSONArray
import org.json.JSONObject

internal object ReportQuery {
    fun filters(
        projectId: String?,
        billable: Boolean?,
        search: String,
    ): JSONObject = JSONObject().apply {
        projectId?.takeIf { it.isNotBlank() }?.let { put("project_ids", JSONArray().put(it)) }
        billable?.let { put("billable", it) }
        // Trimming happens before the 4096-character cap, and a search of only whitespace leaves
        // the key out.
        search.trim().take(4096).ifEmpty { null }?.let { put("search", it) }
    }

    // Appends a follow-up page to a report; the page must belong to the same snapshot and the report must expect more rows.
    fun appendPage(
        report: JSONObject,
        page: JSONObject,
    ): JSONObject {
        val snapshotId = report.optString("snapshot_id")
        if (snapshotId.isBlank() || page.optString("snapshot_id") != snapshotId || !report.optBoolean("has_more")) {
            throw IllegalArgumentException(
                tr(
                    "עמוד הדוח לא ממשיך את הדוח הנוכחי; הפק את הדוח מחדש",
                    "This report page does not continue the current report; generate the report again",
                ),
            )
        }
        val merged = JSONObject(report.toString())
        val rows = merged.optJSONArray("rows") ?: JSONArray()
        val pageRows = page.optJSONArray("rows") ?: JSONArray()
        for (index in 0 until pageRows.length()) rows.put(pageRows.get(index))
        return merged
            .put("rows", rows)
            .put("has_more", page.optBoolean("has_more"))
            .put("next_cursor", page.opt("next_cursor") ?: JSONObject.NULL)
    }
}
