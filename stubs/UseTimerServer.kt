// Stands in for the UseTimer server (https://<host>/api/v1), which can't be had: accounts and
// sessions (sign-in through the Fiduso stand-in), workspaces with timezone, rates and roles, the
// catalog, versioned time entries with one running timer per user, the offline mutation queue,
// split and merge, and the update manifest; reports and CSV imports are in ServerReports.kt,
// timesheet periods in ServerTimesheets.kt. Everything lives in memory and is computed on request.
package app.usetimer.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a versioned JSON API over local HTTPS from in-memory maps: construction registers the
 * routes and can seed data, and each request runs under this object's lock. Handling a request
 * matches the path by regex (404 if no route matches, 405 if the method differs), requires a live
 * bearer session unless the route is open, and turns a JSONObject result into 200 and a thrown
 * Refusal into its status with an error object. Queue mutations are stored by mutation_id per
 * account, so a replay returns the saved reply instead of applying again. Catalog changes and
 * split need If-Match versions.
 */
class UseTimerServer(seed: Boolean = true) : AutoCloseable {
    class User(val id: String, var email: String, var name: String) {
        var passwordHash = ""
    }
    class Session(val id: String, val token: String, val userId: String, val deviceId: String, var expiresAt: Instant) {
        var revoked = false
    }
    class Workspace(val id: String, var name: String, var timezone: String, var currency: String) {
        var plan = "free"
        var hourlyRate: BigDecimal? = null
        var roundingMinutes = 1
        val roles = LinkedHashMap<String, String>()
        val rates = HashMap<String, BigDecimal>()
        val zone: ZoneId get() = ZoneId.of(timezone)
        fun manages(userId: String) = roles[userId] == "owner" || roles[userId] == "admin"
        fun rateOf(userId: String) = rates[userId] ?: hourlyRate
    }
    class Item(val id: String, val workspaceId: String, val kind: String, var name: String) {
        var active = true
        var version = 1L
        var clientId: String? = null
        var color = ""
        var billableDefault = false
    }
    class Entry(val id: String, val userId: String, val workspaceId: String, var start: Instant) {
        var description = ""
        var projectId: String? = null
        var tagIds = listOf<String>()
        var billable = false
        var stop: Instant? = null
        var pausedAt: Instant? = null
        var deletedAt: Instant? = null
        var version = 1L
        var mergedInto: String? = null
        val running get() = stop == null && deletedAt == null
    }
    data class Release(val version: String, val code: Int)
    class Refusal(val status: Int, val code: String, message: String, val extra: Map<String, Any> = emptyMap()) : Exception(message) {
        fun json() = JSONObject().put("error", JSONObject(extra).put("code", code).put("message", message))
    }
    class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8") {
        constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray())
    }
    class Call(val headers: Headers, val body: JSONObject, val query: Map<String, String>, val params: Map<String, String>, val user: User?, val session: Session?) {
        val me: User get() = user!!
        fun p(name: String) = params.getValue(name)
    }
    private class Route(val method: String, template: String, val open: Boolean, val run: (Call) -> Any) {
        val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
        val pattern = Regex(template.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, Session>()
    val workspaces = LinkedHashMap<String, Workspace>()
    val items = LinkedHashMap<String, Item>()
    val entries = LinkedHashMap<String, Entry>()
    /** Mail the server queued (verification and password-reset links). */
    val outbox = ArrayList<JSONObject>()
    internal val periods = LinkedHashMap<String, Period>()
    internal val firstSubmissions = ArrayList<Triple<String, String, YearMonth>>()
    internal val reports = HashMap<String, ReportSnapshot>()
    internal val imports = LinkedHashMap<String, ImportRun>()
    /** Rows per report page. */
    var reportPageSize = 10
    /** Each plan's monthly limit of first timesheet submissions; a plan not listed is unlimited. */
    var planLimits = mapOf("free" to 2)
    private val applied = HashMap<String, Pair<String, JSONObject>>()
    private val workspaceKeys = HashMap<String, Pair<String, String>>()
    private val routes = ArrayList<Route>()
    private val random = SecureRandom()
    var registrationOpen = true
    var passwordMinimum = 15
    /** The Android release the update manifest offers; null makes the manifest unavailable (503). */
    var androidRelease: Release? = Release("1.0.4", 25)
    internal val ticker = Executors.newSingleThreadScheduledExecutor()
    val fiduso = FidusoStandIn()
    private val http = LocalHttpsServer(::handle)
    val url: String get() = http.url

    init {
        coreRoutes()
        reportRoutes()
        importRoutes()
        timesheetRoutes()
        ticker.scheduleWithFixedDelay({ synchronized(this) { importTick() } }, 200, 200, TimeUnit.MILLISECONDS)
        if (seed) seed()
    }

    fun trust() = http.trustForHttpsUrlConnection()

    override fun close() {
        ticker.shutdownNow()
        http.close()
        fiduso.close()
    }

    internal fun route(method: String, template: String, open: Boolean = false, run: (Call) -> Any) {
        routes += Route(method, "/api/v1$template", open, run)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { dispatch(ex) }
        } catch (r: Refusal) {
            Reply(r.status, r.json())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val matching = routes.filter { it.pattern.matches(path) }
        if (matching.isEmpty()) throw Refusal(404, "NOT_FOUND", "No such address: $path")
        val route = matching.firstOrNull { it.method == ex.requestMethod } ?: throw Refusal(405, "METHOD_NOT_ALLOWED", "${ex.requestMethod} is not allowed here")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Refusal(400, "BAD_REQUEST", "The body is not a JSON object") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(sessions::get)
        if (!route.open) {
            if (session == null) throw Refusal(401, "UNAUTHORIZED", "Sign in first")
            if (session.revoked || Instant.now().isAfter(session.expiresAt)) throw Refusal(401, "SESSION_EXPIRED", "The session expired or was revoked")
        }
        val params = route.names.zip(route.pattern.matchEntire(path)!!.groupValues.drop(1)).toMap()
        return when (val out = route.run(Call(ex.requestHeaders, body, query, params, session?.let { users[it.userId] }, session))) {
            is Reply -> out
            is JSONObject -> Reply(200, out)
            else -> error("handler result $out")
        }
    }

    // ---- helpers shared by the route files ----
    internal fun uuid() = UUID.randomUUID().toString()
    internal fun bad(message: String, code: String = "VALIDATION_FAILED"): Nothing = throw Refusal(422, code, message)
    internal fun notFound(what: String): Nothing = throw Refusal(404, "NOT_FOUND", "$what was not found")
    internal fun member(c: Call, id: String = c.p("ws")) = workspaces[id]?.takeIf { c.me.id in it.roles } ?: notFound("The workspace")
    internal fun instant(o: JSONObject, key: String): Instant =
        runCatching { Instant.parse(o.getString(key)) }.getOrElse { bad("$key must be an ISO-8601 instant") }
    internal fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    internal fun ifMatch(c: Call, version: Long) {
        val sent = c.headers.getFirst("If-Match")?.trim()?.trim('"')?.toLongOrNull() ?: throw Refusal(428, "PRECONDITION_REQUIRED", "Send If-Match with the version")
        if (sent != version) throw Refusal(412, "VERSION_MISMATCH", "The version is $version, not $sent")
    }
    internal fun validName(name: String) = name.codePointCount(0, name.length) in 1..200 && name.none { it in "\u0000\n\r\t" }
    internal fun money(value: BigDecimal) = value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

    internal fun entryJson(e: Entry) = JSONObject().put("id", e.id).put("user_id", e.userId).put("workspace_id", e.workspaceId)
        .put("description", e.description).put("project_id", e.projectId ?: JSONObject.NULL).put("task_id", JSONObject.NULL)
        .put("tag_ids", JSONArray(e.tagIds)).put("billable", e.billable).put("start_at", e.start.toString())
        .put("stop_at", e.stop?.toString() ?: JSONObject.NULL).put("paused_at", e.pausedAt?.toString() ?: JSONObject.NULL)
        .put("deleted_at", e.deletedAt?.toString() ?: JSONObject.NULL).put("version", e.version)
        .put("locked", locked(e.userId, e.workspaceId, e.start, e.stop ?: Instant.now())).put("merged_into", e.mergedInto ?: JSONObject.NULL)

    private fun itemJson(i: Item) = JSONObject().put("id", i.id).put("name", i.name).put("active", i.active).put("version", i.version).also {
        if (i.kind == "projects") it.put("client_id", i.clientId ?: JSONObject.NULL).put("color", i.color).put("billable_default", i.billableDefault)
    }

    internal fun item(id: String?) = id?.let { items[it] }

    internal fun runningOf(userId: String) = entries.values.firstOrNull { it.userId == userId && it.running }

    internal fun checkRelations(ws: Workspace, projectId: String?, tagIds: List<String>) {
        (listOfNotNull(projectId).map { it to "projects" } + tagIds.map { it to "tags" }).forEach { (id, kind) ->
            val item = items[id]?.takeIf { it.kind == kind && it.workspaceId == ws.id } ?: throw Refusal(422, "INVALID_RELATION", "Unknown ${kind.dropLast(1)} $id in this workspace")
            if (!item.active) throw Refusal(409, "RESOURCE_ARCHIVED", "${item.name} is archived")
        }
    }

    internal fun checkRange(start: Instant, stop: Instant?) {
        if (stop != null && !stop.isAfter(start)) throw Refusal(422, "INVALID_TIME_RANGE", "The end must be after the start")
    }

    internal fun checkUnlocked(userId: String, wsId: String, start: Instant, stop: Instant?) {
        if (locked(userId, wsId, start, stop ?: Instant.now())) throw Refusal(409, "TIMESHEET_LOCKED", "These hours belong to a submitted or approved period")
    }

    /** A stopped (or running when [stop] is null) entry, checked by the same rules as the queue. */
    internal fun newEntry(user: User, ws: Workspace, id: String, f: JSONObject, start: Instant, stop: Instant?): Entry {
        val projectId = f.optString("project_id").takeIf { !f.isNull("project_id") && it.isNotBlank() }
        val tags = strings(f.optJSONArray("tag_ids"))
        checkRelations(ws, projectId, tags)
        checkRange(start, stop)
        checkUnlocked(user.id, ws.id, start, stop)
        return Entry(id, user.id, ws.id, start).apply {
            description = f.optString("description").trim()
            this.projectId = projectId
            tagIds = tags
            billable = f.optBoolean("billable", projectId?.let { items[it]?.billableDefault } ?: false)
            this.stop = stop
        }.also { entries[it.id] = it }
    }

    private fun coreRoutes() {
        route("GET", "/auth/info", open = true) {
            JSONObject().put("registration_open", registrationOpen).put("password_minimum_characters", passwordMinimum)
                .put("fiduso_accounts_enabled", true).put("fiduso_global_logout", false)
                .put("fiduso_sign_in_available", true).put("fiduso_native_available", true)
        }
        route("POST", "/auth/register", open = true, ::register)
        route("POST", "/auth/password-reset", open = true) { c ->
            val email = c.body.optString("email").trim()
            if (!email.matches(EMAIL)) bad("Enter a valid email address")
            users.values.firstOrNull { it.email.equals(email, true) }?.let {
                outbox += JSONObject().put("to", it.email).put("subject", "Reset your UseTimer password").put("link", "$url/account/reset?token=${token()}")
            }
            Reply(202, JSONObject().put("status", "accepted"))
        }
        route("POST", "/auth/fiduso/start", open = true) { c ->
            val device = c.body.optString("device_id").ifBlank { bad("device_id is required") }
            val request = fiduso.open(device)
            JSONObject().put("request_id", request.id).put("browser_url", fiduso.browserUrl(request))
                .put("user_code", request.userCode).put("expires_at", request.expiresAt.toString())
        }
        route("POST", "/auth/fiduso/check", open = true, ::fidusoCheck)
        route("GET", "/me") { c -> JSONObject().put("id", c.me.id).put("display_name", c.me.name).put("email", c.me.email) }
        route("GET", "/workspaces") { c ->
            JSONObject().put("items", JSONArray(workspaces.values.filter { c.me.id in it.roles }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("timezone", it.timezone).put("role", it.roles[c.me.id])
            }))
        }
        route("POST", "/workspaces", run = ::createWorkspace)
        route("GET", "/workspaces/{ws}/snapshot") { c ->
            val ws = member(c)
            val rate = ws.rateOf(c.me.id)
            JSONObject().put("user_id", c.me.id).put("workspace_id", ws.id)
                .put("time_entries", JSONArray(entries.values.filter { it.userId == c.me.id && it.workspaceId == ws.id }.map(::entryJson)))
                .also { s -> KINDS.forEach { kind -> s.put(kind, JSONArray(items.values.filter { it.workspaceId == ws.id && it.kind == kind }.map(::itemJson))) } }
                .put("can_manage_catalog", ws.manages(c.me.id))
                .put("current_rate", rate?.let { JSONObject().put("hourly_rate", money(it)).put("currency", ws.currency) } ?: JSONObject.NULL)
        }
        route("GET", "/timer") { c -> JSONObject().put("user_id", c.me.id).put("timer", runningOf(c.me.id)?.let(::entryJson) ?: JSONObject.NULL) }
        route("POST", "/sync/mutations") { c ->
            val m = c.body.optJSONObject("mutation") ?: bad("mutation is required")
            val id = m.optString("mutation_id").takeIf { it.matches(UUID_SHAPE) } ?: bad("mutation_id must be a UUID")
            val done = applied[id]
            if (done != null && done.first != c.me.id) throw Refusal(409, "DUPLICATE", "This mutation id belongs to another account")
            done?.second ?: mutationReply(c.me, m).also { applied[id] = c.me.id to it }
        }
        route("POST", "/workspaces/{ws}/time-entries/{id}/split", run = ::split)
        route("POST", "/workspaces/{ws}/time-entries/merge", run = ::merge)
        for (kind in KINDS) {
            route("POST", "/workspaces/{ws}/$kind") { c ->
                val ws = manager(c)
                val item = Item(uuid(), ws.id, kind, "")
                catalogFields(ws, item, c.body, creating = true)
                items[item.id] = item
                Reply(201, itemJson(item))
            }
            route("PUT", "/workspaces/{ws}/$kind/{id}") { c ->
                val item = catalogItem(c, kind)
                ifMatch(c, item.version)
                catalogFields(workspaces.getValue(item.workspaceId), item, c.body, creating = false)
                item.version++
                itemJson(item)
            }
            for (action in listOf("archive", "restore")) route("POST", "/workspaces/{ws}/$kind/{id}/$action") { c ->
                val item = catalogItem(c, kind)
                ifMatch(c, item.version)
                if (item.active != (action == "archive")) throw Refusal(409, "INVALID_STATE", "${item.name} is already ${if (item.active) "active" else "archived"}")
                item.active = !item.active
                item.version++
                itemJson(item)
            }
        }
        route("GET", "/app/update-manifest", open = true) {
            val release = androidRelease ?: throw Refusal(503, "UNAVAILABLE", "The update manifest is not available")
            JSONObject().put("android", JSONObject().put("version", release.version).put("version_code", release.code))
                .put("artifacts", JSONArray().put(JSONObject().put("platform", "android").put("kind", "apk").put("version", release.version)
                    .put("url", "$url/downloads/usetimer-${release.version}.apk")))
        }
    }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun register(c: Call): Reply {
        if (!registrationOpen) throw Refusal(403, "REGISTRATION_CLOSED", "Registration is closed")
        val email = c.body.optString("email").trim()
        val name = c.body.optString("display_name").trim()
        val password = c.body.optString("password")
        if (!email.matches(EMAIL) || email.length > 254) bad("Enter a valid email address")
        if (!validName(name)) bad("Enter a display name of up to 200 characters")
        if (password.codePointCount(0, password.length) < passwordMinimum || password.toByteArray().size > 1024) bad("The password must have at least $passwordMinimum characters")
        if (users.values.any { it.email.equals(email, true) }) throw Refusal(409, "DUPLICATE", "An account with this email already exists")
        val user = addUser(email, name)
        val salt = ByteArray(16).also(random::nextBytes)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        user.passwordHash = Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash)
        outbox += JSONObject().put("to", email).put("subject", "Verify your UseTimer email").put("link", "$url/account/verify?token=${token()}")
        return Reply(201, JSONObject().put("id", user.id).put("email", email).put("sign_in_required", true).put("email_verification_delivery", "queued"))
    }

    private fun fidusoCheck(c: Call): JSONObject {
        val request = fiduso.find(c.body.optString("request_id"))?.takeIf { it.deviceId == c.body.optString("device_id") } ?: notFound("The sign-in request")
        if (request.used || Instant.now().isAfter(request.expiresAt)) return JSONObject().put("status", "expired")
        val email = request.approvedEmail ?: return JSONObject().put("status", "pending")
        request.used = true
        val user = users.values.firstOrNull { it.email.equals(email, true) } ?: addUser(email, request.approvedName ?: email.substringBefore('@'))
        val session = Session(uuid(), token(), user.id, request.deviceId, Instant.now().plus(Duration.ofDays(30)))
        sessions[session.token] = session
        return JSONObject().put("status", "approved").put("session", JSONObject().put("id", session.id).put("user_id", user.id))
            .put("session_token", session.token).put("expires_at", session.expiresAt.toString())
    }

    /** Ends every session of [email]: the app's next call gets 401 SESSION_EXPIRED. */
    @Synchronized
    fun expireSessions(email: String) = sessions.values.filter { users[it.userId]?.email == email }.forEach { it.expiresAt = Instant.now().minusSeconds(1) }

    internal fun addUser(email: String, name: String) = User(uuid(), email, name).also { users[it.id] = it }

    private fun createWorkspace(c: Call): Reply {
        val key = c.headers.getFirst("Idempotency-Key").orEmpty().ifBlank { bad("Idempotency-Key is required") }
        val name = c.body.optString("name").trim()
        val zone = c.body.optString("timezone")
        val currency = c.body.optString("default_currency", "ILS")
        val signature = listOf(name, zone, currency).joinToString("\u0000")
        workspaceKeys["${c.me.id}:$key"]?.let { (sent, id) ->
            if (sent != signature) bad("This Idempotency-Key was used for another request", "IDEMPOTENCY_KEY_REUSED")
            return Reply(201, workspaceJson(workspaces.getValue(id)))
        }
        if (!validName(name)) bad("Enter a workspace name (up to 200 characters, on one line)")
        if (runCatching { ZoneId.of(zone) }.isFailure) bad("Unknown timezone $zone")
        if (!currency.matches(Regex("[A-Z]{3}"))) bad("The currency must be a three-letter code")
        val ws = Workspace(uuid(), name, zone, currency).apply { roles[c.me.id] = "owner" }
        workspaces[ws.id] = ws
        workspaceKeys["${c.me.id}:$key"] = signature to ws.id
        return Reply(201, workspaceJson(ws))
    }

    private fun workspaceJson(ws: Workspace) = JSONObject().put("id", ws.id).put("name", ws.name).put("timezone", ws.timezone).put("default_currency", ws.currency)

    // ---- the offline queue ----
    private fun mutationReply(user: User, m: JSONObject): JSONObject {
        val reply = JSONObject().put("mutation_id", m.getString("mutation_id"))
        val entityId = m.optString("entity_id")
        return try {
            val e = applyMutation(user, m)
            reply.put("status", "accepted").put("canonical", entryJson(e)).put("error", JSONObject.NULL)
        } catch (r: Refusal) {
            val canonical = entries[entityId]?.takeIf { it.userId == user.id && it.workspaceId == m.optString("workspace_id") }
            reply.put("status", if (r.code in CONFLICTS) "conflict" else "rejected").put("canonical", canonical?.let(::entryJson) ?: JSONObject.NULL)
                .put("error", r.json().getJSONObject("error"))
        }
    }

    private fun applyMutation(user: User, m: JSONObject): Entry {
        val ws = workspaces[m.optString("workspace_id")]?.takeIf { user.id in it.roles } ?: notFound("The workspace")
        val op = m.optString("operation")
        val id = m.optString("entity_id").takeIf { it.matches(UUID_SHAPE) } ?: bad("entity_id must be a UUID")
        val p = m.optJSONObject("payload") ?: JSONObject()
        if (op == "timer.start" || op == "entry.create") {
            if (entries.containsKey(id)) throw Refusal(409, "DUPLICATE", "An entry with this id already exists")
            val start = instant(p, "start_at")
            if (op == "entry.create") return newEntry(user, ws, id, p, start, instant(p, "stop_at"))
            if (start.isAfter(Instant.now().plusSeconds(60))) throw Refusal(400, "START_IN_FUTURE", "A timer cannot start in the future")
            runningOf(user.id)?.let { throw Refusal(409, "TIMER_ALREADY_RUNNING", "\"${it.description}\" is already running") }
            return newEntry(user, ws, id, p, start, null)
        }
        val e = entries[id]?.takeIf { it.userId == user.id && it.workspaceId == ws.id } ?: notFound("The entry")
        if (e.version != m.optLong("base_version")) throw Refusal(409, "VERSION_MISMATCH", "The entry is at version ${e.version}")
        checkUnlocked(e.userId, e.workspaceId, e.start, e.stop)
        when (op) {
            "timer.stop", "timer.pause", "timer.resume" -> {
                if (!e.running || (op == "timer.resume" && e.pausedAt == null) || (op == "timer.pause" && e.pausedAt != null)) {
                    throw Refusal(409, "TIMER_CHANGED", "The timer is no longer in the state this change expects")
                }
                when (op) {
                    "timer.stop" -> e.pausedAt ?: instant(p, "stop_at").also { checkRange(e.start, it) }
                    "timer.pause" -> instant(p, "pause_at").also { checkRange(e.start, it) }
                    else -> instant(p, "resume_at").also { if (it.isBefore(e.pausedAt)) throw Refusal(422, "INVALID_TIME_RANGE", "The resume is before the pause") }
                }.let { at ->
                    when (op) {
                        "timer.stop" -> { e.stop = at; e.pausedAt = null }
                        "timer.pause" -> e.pausedAt = at
                        else -> { e.start = e.start.plus(Duration.between(e.pausedAt, at)); e.pausedAt = null }
                    }
                }
            }
            "entry.update" -> {
                val projectId = if (p.has("project_id")) p.optString("project_id").takeIf { !p.isNull("project_id") && it.isNotBlank() } else e.projectId
                val tags = if (p.has("tag_ids")) strings(p.optJSONArray("tag_ids")) else e.tagIds
                checkRelations(ws, projectId.takeIf { it != e.projectId }, tags - e.tagIds.toSet())
                val start = if (p.has("start_at")) instant(p, "start_at") else e.start
                val stop = if (!p.has("stop_at")) e.stop else if (p.isNull("stop_at")) null else instant(p, "stop_at")
                checkRange(start, stop)
                if (stop == null && e.stop != null && runningOf(user.id) != null) throw Refusal(409, "TIMER_ALREADY_RUNNING", "Another timer is running")
                checkUnlocked(e.userId, e.workspaceId, start, stop)
                if (p.has("description")) e.description = p.optString("description").trim()
                if (p.has("billable")) e.billable = p.optBoolean("billable")
                e.projectId = projectId
                e.tagIds = tags
                e.start = start
                e.stop = stop
                if (stop != null) e.pausedAt = null
            }
            "entry.delete" -> {
                if (e.running) throw Refusal(409, "STOP_FIRST", "Stop the timer before deleting it")
                e.deletedAt = Instant.now()
            }
            "entry.restore" -> {
                e.deletedAt = null
                e.mergedInto = null
            }
            else -> bad("Unknown operation $op", "UNKNOWN_OPERATION")
        }
        e.version++
        return e
    }

    // ---- split and merge ----
    private fun ownEntry(c: Call, ws: Workspace, id: String) =
        entries[id]?.takeIf { it.userId == c.me.id && it.workspaceId == ws.id && it.deletedAt == null } ?: notFound("The entry")

    private fun split(c: Call): JSONObject {
        val ws = member(c)
        val e = ownEntry(c, ws, c.p("id"))
        ifMatch(c, e.version)
        val at = instant(c.body, "at")
        val end = e.stop ?: e.pausedAt ?: Instant.now()
        if (!at.isAfter(e.start) || !at.isBefore(end)) throw Refusal(422, "INVALID_TIME_RANGE", "The split time must fall inside the entry")
        checkUnlocked(e.userId, ws.id, e.start, e.stop)
        val second = Entry(uuid(), e.userId, ws.id, at).apply {
            description = e.description; projectId = e.projectId; tagIds = e.tagIds; billable = e.billable; stop = e.stop; pausedAt = e.pausedAt
        }
        entries[second.id] = second
        e.stop = at
        e.pausedAt = null
        e.version++
        return JSONObject().put("entries", JSONArray(listOf(entryJson(e), entryJson(second))))
    }

    private fun merge(c: Call): JSONObject {
        val ws = member(c)
        val ids = strings(c.body.optJSONArray("entry_ids")).distinct()
        val keepId = c.body.optString("keep_id")
        if (ids.size < 2 || keepId !in ids) bad("Choose two or more entries and the one to keep")
        val versions = c.body.optJSONObject("versions") ?: JSONObject()
        val merged = ids.map { ownEntry(c, ws, it) }
        merged.forEach {
            if (versions.optLong(it.id, -1) != it.version) throw Refusal(409, "VERSION_MISMATCH", "${it.description} changed; reload before merging")
            if (it.stop == null) throw Refusal(409, "STOP_FIRST", "Stop the timer before merging it")
            checkUnlocked(it.userId, ws.id, it.start, it.stop)
        }
        val keep = merged.first { it.id == keepId }
        keep.start = merged.minOf { it.start }
        keep.stop = merged.maxOf { it.stop!! }
        keep.version++
        merged.filter { it !== keep }.forEach { it.deletedAt = Instant.now(); it.mergedInto = keep.id; it.version++ }
        return JSONObject().put("entry", entryJson(keep))
    }

    // ---- catalog ----
    private fun manager(c: Call) = member(c).also { if (!it.manages(c.me.id)) throw Refusal(403, "FORBIDDEN", "Only workspace admins manage clients, projects and tags") }

    private fun catalogItem(c: Call, kind: String) = manager(c).let { ws -> items[c.p("id")]?.takeIf { it.kind == kind && it.workspaceId == ws.id } ?: notFound("The item") }

    private fun catalogFields(ws: Workspace, item: Item, b: JSONObject, creating: Boolean) {
        if (creating || b.has("name")) {
            val name = b.optString("name").trim()
            if (!validName(name)) bad("Enter a name of 1 to 200 characters")
            if (items.values.any { it.workspaceId == ws.id && it.kind == item.kind && it.id != item.id && it.name.equals(name, true) }) {
                throw Refusal(409, "DUPLICATE", "${item.kind.dropLast(1)} \"$name\" already exists")
            }
            item.name = name
        }
        if (item.kind != "projects") return
        if (b.has("client_id")) item.clientId = b.optString("client_id").takeIf { !b.isNull("client_id") && it.isNotBlank() }?.also { checkClient(ws, it) }
        if (b.has("color")) item.color = b.optString("color").also { if (it.isNotEmpty() && !it.matches(Regex("#[0-9a-fA-F]{6}"))) bad("The color must use the #RRGGBB format") }
        if (b.has("billable_default")) item.billableDefault = b.optBoolean("billable_default")
    }

    private fun checkClient(ws: Workspace, id: String) {
        val client = items[id]?.takeIf { it.kind == "clients" && it.workspaceId == ws.id } ?: throw Refusal(422, "INVALID_RELATION", "Unknown client $id")
        if (!client.active) throw Refusal(409, "RESOURCE_ARCHIVED", "${client.name} is archived")
    }

    // ---- seed: two people in one workspace, Avi's last week already submitted ----
    private fun seed() {
        val dana = addUser("dana@example.com", "Dana Levi")
        val avi = addUser("avi@example.com", "Avi Cohen")
        val ws = Workspace(uuid(), "Studio", "Asia/Jerusalem", "ILS").apply {
            hourlyRate = BigDecimal("120.00"); roundingMinutes = 6; roles[dana.id] = "owner"; roles[avi.id] = "member"; rates[avi.id] = BigDecimal("95.00")
        }
        workspaces[ws.id] = ws
        fun item(kind: String, name: String, setup: Item.() -> Unit = {}) = Item(uuid(), ws.id, kind, name).apply(setup).also { items[it.id] = it }
        val acme = item("clients", "Acme Ltd")
        val website = item("projects", "Website") { clientId = acme.id; color = "#1E88E5"; billableDefault = true }
        val internal = item("projects", "Internal") { color = "#8E24AA" }
        val meeting = item("tags", "meeting")
        val design = item("tags", "design")
        fun at(day: LocalDate, time: String) = day.atTime(LocalTime.parse(time)).atZone(ws.zone).toInstant()
        fun add(user: User, day: LocalDate, from: String, to: String, text: String, project: Item, tags: List<Item>) =
            newEntry(user, ws, uuid(), JSONObject().put("description", text).put("project_id", project.id).put("tag_ids", JSONArray(tags.map { it.id }))
                .put("billable", project.billableDefault), at(day, from), at(day, to))
        val lastMonday = LocalDate.now(ws.zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1)
        for (d in 0L..4L) {
            add(avi, lastMonday.plusDays(d), "09:00", "12:30", "Landing page build", website, listOf(design))
            add(avi, lastMonday.plusDays(d), "13:30", "14:00", "Team sync", internal, listOf(meeting))
        }
        for (d in 1L..2L) add(dana, LocalDate.now(ws.zone).minusDays(d), "10:00", "11:45", "Client review", website, listOf(meeting))
        val period = createPeriod(avi, ws, lastMonday, lastMonday.plusDays(6), ws.timezone)
        submit(avi, period, previewOf(period).getString("entries_checksum"), true)
    }

    companion object {
        val KINDS = listOf("clients", "projects", "tags")
        val CONFLICTS = setOf("VERSION_MISMATCH", "TIMER_ALREADY_RUNNING", "TIMER_CHANGED", "DUPLICATE")
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+$")
        val UUID_SHAPE = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
        internal fun seconds(from: Instant, to: Instant) = Duration.between(from, to).seconds.coerceAtLeast(0)
    }
}
