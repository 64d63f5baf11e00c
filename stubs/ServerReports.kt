// Stands in for the UseTimer server's reports (computed from the entries: type, grouping, dates,
// filters, rounding and rates, paged by snapshot_id and next_cursor, csv/xlsx/json export) and its
// CSV import runs (preview with invalid rows counted, apply row by row in the background, pause,
// resume, cancel with rollback, reconcile).
package app.usetimer.stubs

import app.usetimer.stubs.UseTimerServer.Entry
import app.usetimer.stubs.UseTimerServer.Refusal
import app.usetimer.stubs.UseTimerServer.Reply
import app.usetimer.stubs.UseTimerServer.Workspace
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ReportSnapshot(val id: String, val userId: String, val workspaceId: String, val meta: JSONObject, val rows: List<JSONObject>)

class ImportRow(val line: Int, val fields: JSONObject, val start: Instant?, val stop: Instant?, val error: String?)

class ImportRun(val id: String, val workspaceId: String, val userId: String, val source: String, val fileName: String, val rows: List<ImportRow>) {
    var state = "preview"
    var checkpoint = 0
    var rollback = "none"
    var problem: JSONObject? = null
    var reconciliation: JSONObject? = null
    val created = ArrayList<String>()
}

private fun UseTimerServer.reportOf(c: UseTimerServer.Call) =
    reports[c.p("snapshot")]?.takeIf { it.userId == c.me.id && it.workspaceId == member(c).id } ?: notFound("The report")

private fun UseTimerServer.page(snapshot: ReportSnapshot, offset: Int): JSONObject {
    val end = (offset + reportPageSize).coerceAtMost(snapshot.rows.size)
    val more = end < snapshot.rows.size
    val cursor = Base64.getUrlEncoder().withoutPadding().encodeToString("${snapshot.id}:$end".toByteArray())
    return JSONObject().put("snapshot_id", snapshot.id).put("rows", JSONArray(snapshot.rows.subList(offset, end)))
        .put("has_more", more).put("next_cursor", if (more) cursor else JSONObject.NULL)
}

private fun UseTimerServer.generate(c: UseTimerServer.Call): JSONObject {
    val ws = member(c)
    val b = c.body
    val type = b.optString("type").takeIf { it in setOf("summary", "detailed", "weekly") } ?: bad("type is summary, detailed or weekly")
    val group = b.optString("group_by", "project").takeIf { it in setOf("project", "client", "task", "day", "week") } ?: bad("Unknown group_by")
    val zone = runCatching { ZoneId.of(b.optString("timezone", ws.timezone)) }.getOrElse { bad("Unknown timezone") }
    val from = runCatching { LocalDate.parse(b.optString("from_date")) }.getOrElse { bad("from_date must be YYYY-MM-DD") }
    val to = runCatching { LocalDate.parse(b.optString("to_date")) }.getOrElse { bad("to_date must be YYYY-MM-DD") }
    if (to.isBefore(from)) throw Refusal(422, "INVALID_TIME_RANGE", "The report's start is after its end")
    val filters = b.optJSONObject("filters") ?: JSONObject()
    val projects = filters.optJSONArray("project_ids")?.let { strings(it).toSet() }
    val search = filters.optString("search").trim().lowercase()
    val start = from.atStartOfDay(zone).toInstant()
    val end = to.plusDays(1).atStartOfDay(zone).toInstant()
    val people = if (ws.manages(c.me.id)) ws.roles.keys else setOf(c.me.id)
    val inRange = entries.values.filter { it.workspaceId == ws.id && it.userId in people && it.deletedAt == null && it.start.isBefore(end) && (it.stop ?: Instant.now()).isAfter(start) }
    val chosen = inRange.filter { e ->
        e.stop != null && (projects == null || e.projectId in projects) && (!filters.has("billable") || e.billable == filters.optBoolean("billable")) &&
            (search.isEmpty() || e.description.lowercase().contains(search) || item(e.projectId)?.name?.lowercase()?.contains(search) == true)
    }.sortedBy { it.start }
    val warnings = JSONArray()
    inRange.count { it.stop == null }.takeIf { it > 0 }?.let { warnings.put("$it running timer(s) are not included until stopped") }
    chosen.count { it.start.isBefore(start) || it.stop!!.isAfter(end) }.takeIf { it > 0 }?.let { warnings.put("$it entries cross the report dates; only the part inside is counted") }
    chosen.filter { it.billable && ws.rateOf(it.userId) == null }.map { users[it.userId]?.name }.distinct().forEach { warnings.put("No hourly rate for $it; their billable time has no revenue") }
    if (ws.roundingMinutes > 1) warnings.put("Each entry is rounded up to ${ws.roundingMinutes} minutes")
    fun day(e: Entry) = e.start.atZone(zone).toLocalDate()
    fun week(e: Entry) = day(e).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun project(e: Entry) = item(e.projectId)?.name ?: "(No project)"
    fun label(e: Entry): String = when (group) {
        "project" -> project(e)
        "client" -> item(item(e.projectId)?.clientId)?.name ?: "(No client)"
        "task" -> "(No task)"
        "day" -> day(e).toString()
        else -> "Week of ${week(e)}"
    }
    val keyed = chosen.groupBy { e ->
        when (type) {
            "detailed" -> "${e.start.atZone(zone).toLocalDateTime().toString().replace('T', ' ')} · ${e.description} · ${project(e)}" +
                (if (people.size > 1) " · ${users[e.userId]?.name}" else "") + "\u0000${e.id}"
            "weekly" -> if (group == "week") label(e) else "Week of ${week(e)} · ${label(e)}"
            else -> label(e)
        }
    }
    val unit = ws.roundingMinutes * 60L
    val rows = keyed.entries.sortedBy { if (type == "detailed") "" else it.key }.map { (key, list) ->
        val raw = list.sumOf { UseTimerServer.seconds(maxOf(it.start, start), minOf(it.stop!!, end)) }
        val rounded = list.map { it to (UseTimerServer.seconds(maxOf(it.start, start), minOf(it.stop!!, end)) + unit - 1) / unit * unit }
        val revenue = rounded.filter { it.first.billable }.fold(BigDecimal.ZERO) { sum, (e, s) -> sum + (ws.rateOf(e.userId) ?: BigDecimal.ZERO) * BigDecimal(s) / BigDecimal(3600) }
        JSONObject().put("label", key.substringBefore('\u0000')).put("raw_seconds", raw).put("rounded_seconds", rounded.sumOf { it.second }).put("revenue", money(revenue))
    }
    val meta = JSONObject().put("type", type).put("group_by", group).put("from_date", from.toString()).put("to_date", to.toString()).put("timezone", zone.id)
        .put("currency", ws.currency).put("total_seconds", rows.sumOf { it.getLong("raw_seconds") }).put("warnings", warnings)
    val snapshot = ReportSnapshot(uuid(), c.me.id, ws.id, meta, rows)
    reports[snapshot.id] = snapshot
    return page(snapshot, 0).put("total_seconds", meta.getLong("total_seconds")).put("warnings", warnings)
}

private fun csvLine(cells: List<Any>) = cells.joinToString(",") { v -> v.toString().let { if (it.any { ch -> ch in ",\"\n\r" }) "\"" + it.replace("\"", "\"\"") + "\"" else it } } + "\r\n"

private fun xlsx(table: List<List<Any>>): ByteArray {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
    val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    val pkg = "http://schemas.openxmlformats.org/package/2006"
    val sheet = table.joinToString("", "$head<worksheet xmlns=\"$main\"><sheetData>", "</sheetData></worksheet>") { row ->
        row.joinToString("", "<row>", "</row>") { if (it is Number) "<c><v>$it</v></c>" else "<c t=\"inlineStr\"><is><t>${esc(it.toString())}</t></is></c>" }
    }
    val files = linkedMapOf(
        "[Content_Types].xml" to "$head<Types xmlns=\"$pkg/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>" +
            "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>" +
            "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>",
        "_rels/.rels" to "$head<Relationships xmlns=\"$pkg/relationships\"><Relationship Id=\"rId1\" Type=\"$rel/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>",
        "xl/workbook.xml" to "$head<workbook xmlns=\"$main\" xmlns:r=\"$rel\"><sheets><sheet name=\"Report\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "$head<Relationships xmlns=\"$pkg/relationships\"><Relationship Id=\"rId1\" Type=\"$rel/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
        "xl/worksheets/sheet1.xml" to sheet,
    )
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() } }
    return out.toByteArray()
}

internal fun UseTimerServer.reportRoutes() {
    route("POST", "/workspaces/{ws}/reports") { generate(it) }
    route("GET", "/workspaces/{ws}/reports/{snapshot}/rows") { c ->
        val snapshot = reportOf(c)
        val cursor = runCatching { String(Base64.getUrlDecoder().decode(c.query["cursor"].orEmpty())) }.getOrDefault("")
        val offset = cursor.substringAfter("${snapshot.id}:", "").toIntOrNull()?.takeIf { it in 0..snapshot.rows.size } ?: bad("The cursor does not belong to this report", "INVALID_CURSOR")
        page(snapshot, offset)
    }
    route("GET", "/workspaces/{ws}/reports/{snapshot}/export") { c ->
        val snapshot = reportOf(c)
        val header = listOf("label", "raw_seconds", "rounded_seconds", "revenue_${snapshot.meta.getString("currency")}")
        val table = snapshot.rows.map { r -> listOf<Any>(r.getString("label"), r.getLong("raw_seconds"), r.getLong("rounded_seconds"), r.getString("revenue")) }
        when (c.query["format"]) {
            "csv" -> Reply(200, (listOf(header) + table).joinToString("") { csvLine(it) }.toByteArray(), "text/csv; charset=utf-8")
            "xlsx" -> Reply(200, xlsx(listOf(header) + table), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            "json" -> Reply(200, JSONObject(snapshot.meta.toString()).put("snapshot_id", snapshot.id).put("rows", JSONArray(snapshot.rows)))
            else -> bad("format is csv, xlsx or json")
        }
    }
}

// ---- CSV import ----
private fun csvTable(text: String): List<List<String>> {
    val rows = ArrayList<List<String>>()
    var row = ArrayList<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val ch = text[i++]
        when {
            quoted && ch == '"' && text.getOrNull(i) == '"' -> { cell.append('"'); i++ }
            ch == '"' -> quoted = !quoted
            quoted || (ch != ',' && ch != '\n' && ch != '\r') -> cell.append(ch)
            ch == ',' -> { row.add(cell.toString()); cell.clear() }
            ch == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = ArrayList() }
        }
    }
    if (cell.isNotEmpty() || row.isNotEmpty()) rows.add(row.apply { add(cell.toString()) })
    return rows.filter { r -> r.any { it.isNotBlank() } }
}

private fun UseTimerServer.importRow(ws: Workspace, line: Int, cells: List<String>, column: (String) -> Int): ImportRow {
    fun cell(name: String) = column(name).takeIf { it >= 0 }?.let { cells.getOrNull(it) }?.trim().orEmpty()
    fun time(name: String) = cell(name).let { text ->
        runCatching { Instant.parse(text) }.recoverCatching { LocalDateTime.parse(text.replace(' ', 'T')).atZone(ws.zone).toInstant() }.getOrNull()
    }
    val start = time("start")
    val stop = time("stop")
    val project = cell("project").takeIf { it.isNotEmpty() }?.let { name -> items.values.firstOrNull { it.workspaceId == ws.id && it.kind == "projects" && it.name.equals(name, true) } }
    val tagNames = cell("tags").split(';', '|').map { it.trim() }.filter { it.isNotEmpty() }
    val tags = tagNames.mapNotNull { name -> items.values.firstOrNull { it.workspaceId == ws.id && it.kind == "tags" && it.name.equals(name, true) } }
    val error = when {
        start == null -> "Row $line: the start \"${cell("start")}\" is not a date and time"
        stop == null -> "Row $line: the stop \"${cell("stop")}\" is not a date and time"
        !stop.isAfter(start) -> "Row $line: the stop is not after the start"
        cell("project").isNotEmpty() && project == null -> "Row $line: there is no project \"${cell("project")}\""
        tags.size < tagNames.size -> "Row $line: unknown tag in \"${cell("tags")}\""
        else -> null
    }
    val billable = cell("billable").lowercase().let { if (it.isEmpty()) project?.billableDefault ?: false else it in setOf("true", "yes", "1") }
    val fields = JSONObject().put("description", cell("description")).put("project_id", project?.id ?: JSONObject.NULL)
        .put("tag_ids", JSONArray(tags.map { it.id })).put("billable", billable)
    return ImportRow(line, fields, start, stop, error)
}

private fun runJson(run: ImportRun) = JSONObject().put("id", run.id).put("source_name", run.source).put("file_name", run.fileName).put("state", run.state)
    .put("checkpoint", run.checkpoint).put("total", run.rows.size).put("invalid", run.rows.count { it.error != null }).put("rollback_state", run.rollback)
    .put("errors", JSONArray(run.rows.mapNotNull { it.error }.take(20))).put("created", run.created.size)
    .put("problem", run.problem ?: JSONObject.NULL).also { json -> run.reconciliation?.let { json.put("reconciliation", it) } }

/** One row of every running import per tick, through the same rules as the queue. */
internal fun UseTimerServer.importTick() {
    imports.values.filter { it.state == "running" }.forEach { run ->
        val row = run.rows[run.checkpoint]
        try {
            run.created += newEntry(users.getValue(run.userId), workspaces.getValue(run.workspaceId), uuid(), row.fields, row.start!!, row.stop).id
            run.checkpoint++
            run.problem = null
            if (run.checkpoint == run.rows.size) run.state = "completed"
        } catch (r: Refusal) {
            run.state = "needs_attention"
            run.problem = JSONObject().put("row", row.line).put("code", r.code).put("message", r.message)
        }
    }
}

internal fun UseTimerServer.importRoutes() {
    route("POST", "/workspaces/{ws}/imports") { c ->
        val ws = member(c)
        if (!c.body.optBoolean("ownership_confirmed")) bad("Confirm that you own the data in this file", "OWNERSHIP_REQUIRED")
        val csv = c.body.optString("csv")
        if (csv.length > 2_000_000) throw Refusal(413, "TOO_LARGE", "The file is larger than 2 MB")
        val table = csvTable(csv)
        val header = table.firstOrNull()?.map { it.trim().lowercase() } ?: bad("The file is empty")
        val aliases = mapOf("start" to listOf("start", "start_at", "from"), "stop" to listOf("stop", "stop_at", "end", "to"))
        val column = { name: String -> (aliases[name] ?: listOf(name)).map(header::indexOf).firstOrNull { it >= 0 } ?: -1 }
        if (column("start") < 0 || column("stop") < 0) bad("The first row must name the columns, with start and stop among them")
        val rows = table.drop(1).mapIndexed { i, cells -> importRow(ws, i + 2, cells, column) }
        if (rows.isEmpty()) bad("The file has no rows under its header")
        val run = ImportRun(uuid(), ws.id, c.me.id, c.body.optString("source_name").ifBlank { c.body.optString("file_name") }, c.body.optString("file_name"), rows)
        imports[run.id] = run
        Reply(201, runJson(run))
    }
    route("GET", "/workspaces/{ws}/imports") { c ->
        val ws = member(c)
        JSONObject().put("items", JSONArray(imports.values.filter { it.workspaceId == ws.id && it.userId == c.me.id }.reversed().map(::runJson)))
    }
    fun ownRun(c: UseTimerServer.Call) = member(c).let { ws -> imports[c.p("id")]?.takeIf { it.workspaceId == ws.id && it.userId == c.me.id } ?: notFound("The import") }
    route("GET", "/workspaces/{ws}/imports/{id}") { runJson(ownRun(it)) }
    val steps = mapOf("apply" to setOf("preview", "running", "needs_attention"), "pause" to setOf("running", "needs_attention"), "resume" to setOf("paused"),
        "cancel" to setOf("preview", "running", "needs_attention", "paused"), "reconcile" to setOf("completed"))
    for ((step, from) in steps) route("POST", "/workspaces/{ws}/imports/{id}/$step") { c ->
        val run = ownRun(c)
        if (run.state !in from) throw Refusal(409, "INVALID_STATE", "A ${run.state} import cannot $step")
        when (step) {
            "apply" -> {
                if (run.rows.any { it.error != null }) bad("Fix the invalid rows in the file and preview it again", "INVALID_ROWS")
                run.state = "running"
            }
            "pause" -> run.state = "paused"
            "resume" -> run.state = "running"
            "cancel" -> {
                run.created.forEach { entries.remove(it) }
                if (run.created.isNotEmpty()) run.rollback = "rolled_back"
                run.state = "cancelled"
            }
            else -> run.reconciliation = run.created.map { entries[it] }.let { list ->
                JSONObject().put("matched", list.count { it != null && it.deletedAt == null && it.version == 1L })
                    .put("missing", list.count { it == null || it.deletedAt != null }).put("changed", list.count { it != null && it.deletedAt == null && it.version > 1 })
            }
        }
        runJson(run)
    }
}
