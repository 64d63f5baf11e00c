// Stands in for the UseTimer server's timesheet periods: drafts, a preview with an entries
// checksum, blockers and boundary splits, submit (which locks the period's hours), approve, reject
// and reopen by role, period versions and the free plan's monthly submission allowance.
package app.usetimer.stubs

import app.usetimer.stubs.UseTimerServer.Call
import app.usetimer.stubs.UseTimerServer.Entry
import app.usetimer.stubs.UseTimerServer.Refusal
import app.usetimer.stubs.UseTimerServer.Reply
import app.usetimer.stubs.UseTimerServer.User
import app.usetimer.stubs.UseTimerServer.Workspace
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class Period(val id: String, val workspaceId: String, val userId: String, val from: LocalDate, val to: LocalDate, val timezone: String) {
    var status = "draft"
    var version = 1L
    var revision = 0
    var lastReason = ""
    var submission: JSONObject? = null
    val history = ArrayList<JSONObject>()
    val start: Instant get() = from.atStartOfDay(ZoneId.of(timezone)).toInstant()
    val end: Instant get() = to.plusDays(1).atStartOfDay(ZoneId.of(timezone)).toInstant()
    fun overlaps(a: Instant, b: Instant) = a.isBefore(end) && b.isAfter(start) || a == b && !a.isBefore(start) && a.isBefore(end)
}

internal fun UseTimerServer.locked(userId: String, wsId: String, from: Instant, to: Instant) =
    periods.values.any { it.userId == userId && it.workspaceId == wsId && (it.status == "submitted" || it.status == "approved") && it.overlaps(from, to) }

private fun UseTimerServer.periodJson(p: Period) = JSONObject().put("id", p.id).put("workspace_id", p.workspaceId).put("user_id", p.userId)
    .put("user_name", users[p.userId]?.name.orEmpty()).put("from_date", p.from.toString()).put("to_date", p.to.toString()).put("timezone", p.timezone)
    .put("status", p.status).put("version", p.version).put("submission_revision", p.revision).put("last_reason", p.lastReason)

private fun UseTimerServer.allowance(ws: Workspace, userId: String): JSONObject {
    val month = YearMonth.now(ws.zone)
    val limit = planLimits[ws.plan]
    val used = firstSubmissions.count { it == Triple(userId, ws.id, month) }
    return JSONObject().put("limited", limit != null).put("limit", limit ?: JSONObject.NULL).put("used", used)
        .put("remaining", limit?.let { (it - used).coerceAtLeast(0) } ?: JSONObject.NULL).put("month", month.toString())
        .put("resets_at", month.plusMonths(1).atDay(1).atStartOfDay(ws.zone).toInstant().toString()).put("upgrade_url", "$url/account/plans.html")
}

private fun UseTimerServer.event(p: Period, action: String, actor: User, reason: String = "") {
    p.history += JSONObject().put("action", action).put("actor_name", actor.name).put("created_at", Instant.now().toString()).put("period_version", p.version).put("reason", reason)
}

internal fun UseTimerServer.createPeriod(user: User, ws: Workspace, from: LocalDate, to: LocalDate, zone: String): Period {
    if (to.isBefore(from)) bad("The start must not be after the end")
    if (runCatching { ZoneId.of(zone) }.isFailure) bad("Unknown timezone $zone")
    periods.values.firstOrNull { it.userId == user.id && it.workspaceId == ws.id && !it.from.isAfter(to) && !it.to.isBefore(from) }?.let {
        throw Refusal(409, "DUPLICATE", "A period from ${it.from} to ${it.to} already covers these dates")
    }
    return Period(uuid(), ws.id, user.id, from, to, zone).also { periods[it.id] = it; event(it, "create", user) }
}

private fun UseTimerServer.periodEntries(p: Period) = entries.values
    .filter { it.userId == p.userId && it.workspaceId == p.workspaceId && it.deletedAt == null && p.overlaps(it.start, it.stop ?: Instant.now()) }
    .sortedBy { it.start }

internal fun UseTimerServer.previewOf(p: Period): JSONObject {
    val list = periodEntries(p)
    val blockers = JSONArray()
    list.filter { it.stop == null }.forEach { blockers.put(JSONObject().put("code", "TIMER_RUNNING").put("entry_id", it.id).put("message", "A timer is still running: ${it.description}")) }
    list.filter { it.stop != null }.zipWithNext().filter { (a, b) -> b.start.isBefore(a.stop) }.forEach { (a, b) ->
        blockers.put(JSONObject().put("code", "OVERLAP").put("entry_id", b.id).put("message", "\"${a.description}\" and \"${b.description}\" overlap"))
    }
    val splits = JSONArray()
    list.filter { it.stop != null }.forEach { e ->
        listOf(p.start, p.end).filter { it.isAfter(e.start) && it.isBefore(e.stop) }.forEach { splits.put(JSONObject().put("entry_id", e.id).put("at", it.toString()).put("description", e.description)) }
    }
    val digest = MessageDigest.getInstance("SHA-256").digest((listOf("${p.id}:${p.version}") + list.map { "${it.id}:${it.version}:${it.start}:${it.stop}" }).joinToString("\n").toByteArray())
    val ws = workspaces.getValue(p.workspaceId)
    val blockedByPlan = p.revision == 0 && allowance(ws, p.userId).let { it.optBoolean("limited") && it.optInt("remaining") <= 0 }
    return JSONObject().put("period", periodJson(p)).put("can_submit", blockers.length() == 0 && !blockedByPlan)
        .put("entries_checksum", digest.joinToString("") { "%02x".format(it) }).put("blockers", blockers).put("boundary_splits", splits)
        .put("total_seconds", list.filter { it.stop != null }.sumOf { UseTimerServer.seconds(maxOf(it.start, p.start), minOf(it.stop!!, p.end)) })
        .put("entry_count", list.size)
}

internal fun UseTimerServer.submit(user: User, p: Period, checksum: String, confirmSplits: Boolean): Period {
    if (p.userId != user.id) throw Refusal(403, "FORBIDDEN", "Only the period's owner submits it")
    if (p.status != "draft" && p.status != "rejected") throw Refusal(409, "TIMESHEET_LOCKED", "The period is ${p.status}")
    val preview = previewOf(p)
    if (preview.getString("entries_checksum") != checksum) throw Refusal(409, "VERSION_MISMATCH", "The hours changed since the preview; preview again")
    if (preview.getJSONArray("blockers").length() > 0) throw Refusal(422, "SUBMISSION_BLOCKED", preview.getJSONArray("blockers").getJSONObject(0).getString("message"))
    val ws = workspaces.getValue(p.workspaceId)
    val allowance = allowance(ws, user.id)
    if (p.revision == 0 && allowance.optBoolean("limited") && allowance.optInt("remaining") <= 0) {
        throw Refusal(403, "PLAN_LIMIT_TIMESHEETS", "The monthly timesheet submissions are used", listOf("limit", "used", "month", "resets_at", "upgrade_url").associateWith { allowance.get(it) })
    }
    val splits = preview.getJSONArray("boundary_splits")
    if (splits.length() > 0 && !confirmSplits) throw Refusal(422, "BOUNDARY_SPLITS_UNCONFIRMED", "Confirm splitting the entries that cross the period's edges")
    for (i in 0 until splits.length()) {
        val e = entries.getValue(splits.getJSONObject(i).getString("entry_id"))
        val at = Instant.parse(splits.getJSONObject(i).getString("at"))
        val tail = Entry(uuid(), e.userId, e.workspaceId, at).apply { description = e.description; projectId = e.projectId; tagIds = e.tagIds; billable = e.billable; stop = e.stop }
        entries[tail.id] = tail
        e.stop = at
        e.version++
    }
    val inside = periodEntries(p).filter { !it.start.isBefore(p.start) && !it.stop!!.isAfter(p.end) }
    p.submission = JSONObject().put("total_seconds", inside.sumOf { UseTimerServer.seconds(it.start, it.stop!!) }).put("entry_snapshot", JSONArray(inside.map {
        JSONObject().put("description", it.description).put("start_at", it.start.toString()).put("duration_seconds", UseTimerServer.seconds(it.start, it.stop!!))
    }))
    if (p.revision == 0) firstSubmissions += Triple(user.id, ws.id, YearMonth.now(ws.zone))
    p.revision++
    p.version++
    p.status = "submitted"
    event(p, "submit", user)
    return p
}

private fun UseTimerServer.visiblePeriod(c: Call): Pair<Workspace, Period> {
    val ws = member(c)
    val p = periods[c.p("id")]?.takeIf { it.workspaceId == ws.id && (it.userId == c.me.id || ws.manages(c.me.id)) } ?: notFound("The period")
    return ws to p
}

internal fun UseTimerServer.timesheetRoutes() {
    route("GET", "/workspaces/{ws}/timesheets") { c ->
        val ws = member(c)
        val scope = c.query["scope"] ?: "mine"
        if (scope != "mine" && scope != "review") bad("scope is review or mine")
        val rows = periods.values.filter { it.workspaceId == ws.id && if (scope == "mine") it.userId == c.me.id else ws.manages(c.me.id) && it.userId != c.me.id }
        JSONObject().put("items", JSONArray(rows.sortedByDescending { it.from }.map { periodJson(it) })).put("submission_allowance", allowance(ws, c.me.id))
    }
    route("POST", "/workspaces/{ws}/timesheets") { c ->
        val ws = member(c)
        val from = runCatching { LocalDate.parse(c.body.optString("from_date")) }.getOrElse { bad("from_date must be YYYY-MM-DD") }
        val to = runCatching { LocalDate.parse(c.body.optString("to_date")) }.getOrElse { bad("to_date must be YYYY-MM-DD") }
        Reply(201, JSONObject().put("period", periodJson(createPeriod(c.me, ws, from, to, c.body.optString("timezone", ws.timezone)))))
    }
    route("GET", "/workspaces/{ws}/timesheets/{id}") { c ->
        val (ws, p) = visiblePeriod(c)
        JSONObject().put("period", periodJson(p)).put("submission", p.submission ?: JSONObject.NULL).put("history", JSONArray(p.history))
            .put("permissions", JSONObject().put("review", ws.manages(c.me.id) && p.userId != c.me.id).put("reopen", ws.manages(c.me.id)).put("submit", p.userId == c.me.id))
    }
    route("POST", "/workspaces/{ws}/timesheets/{id}/preview") { c ->
        val (_, p) = visiblePeriod(c)
        if (p.userId != c.me.id) throw Refusal(403, "FORBIDDEN", "Only the period's owner prepares it")
        if (p.status != "draft" && p.status != "rejected") throw Refusal(409, "TIMESHEET_LOCKED", "The period is ${p.status}")
        if (!c.body.optBoolean("local_queue_empty")) bad("Sync the device's queued changes first")
        previewOf(p)
    }
    route("POST", "/workspaces/{ws}/timesheets/{id}/submit") { c ->
        val (_, p) = visiblePeriod(c)
        ifMatch(c, p.version)
        if (!c.body.optBoolean("local_queue_empty")) bad("Sync the device's queued changes first")
        JSONObject().put("period", periodJson(submit(c.me, p, c.body.optString("entries_checksum"), c.body.optBoolean("confirm_boundary_splits"))))
    }
    for (action in listOf("approve", "reject", "reopen")) route("POST", "/workspaces/{ws}/timesheets/{id}/$action") { c ->
        val (ws, p) = visiblePeriod(c)
        ifMatch(c, p.version)
        if (c.body.optInt("expected_submission_revision", -1) != p.revision) throw Refusal(409, "VERSION_MISMATCH", "The period was submitted again")
        val reason = c.body.optString("reason").trim()
        val allowed = if (action == "reopen") ws.manages(c.me.id) else ws.manages(c.me.id) && p.userId != c.me.id
        if (!allowed) throw Refusal(403, "FORBIDDEN", "You may not $action this period")
        if (p.status != "submitted" && !(action == "reopen" && p.status == "approved")) throw Refusal(409, "INVALID_STATE", "The period is ${p.status}")
        if (action != "approve" && reason.isEmpty()) bad("A recorded reason is required", "REASON_REQUIRED")
        if (reason.codePointCount(0, reason.length) > 2000) bad("The reason is longer than 2000 characters")
        p.status = mapOf("approve" to "approved", "reject" to "rejected", "reopen" to "draft").getValue(action)
        if (reason.isNotEmpty()) p.lastReason = reason
        p.version++
        event(p, action, c.me, reason)
        JSONObject().put("period", periodJson(p))
    }
}
