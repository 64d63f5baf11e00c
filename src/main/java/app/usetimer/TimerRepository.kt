/*
 * Lenient JSON helpers return empty arrays or objects for missing keys. A builder helper marks
 * one-time work as expedited only on Android 12 and later, and that work runs as regular work once
 * the expedited quota is exhausted.
 * TimerRepository keeps one JSON document, encrypted with an Android Keystore key, as the app's
 * local store; timer and entry changes are queued there and shown through QueueProjection, then
 * sent head by head by synchronize. Every server call goes through the rules objects; the wire
 * shapes are listed in the server stand-in's notes.
 */
package app.usetimer

import android.content.Context
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

private fun JSONObject.obj(name: String): JSONObject = optJSONObject(name) ?: JSONObject()

// Null when the key is missing or holds JSON null.
private fun JSONObject.nullable(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

/**
 * This throws if any element is not a JSON object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun expeditedOnModernAndroid(builder: OneTimeWorkRequest.Builder): OneTimeWorkRequest.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    } else {
        builder
    }

private fun JSONObject.copy() = JSONObject(toString())

class TimerRepository private constructor(private val context: Context) {
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    private val mutableAccount = MutableStateFlow(AccountScreen())
    val account: StateFlow<AccountScreen> = mutableAccount.asStateFlow()
    private val mutableReview = MutableStateFlow(ReviewScreen())
    internal val review: StateFlow<ReviewScreen> = mutableReview.asStateFlow()

    private val lock = Any()
    private val opening = Mutex()
    private val syncing = Mutex()
    private val busy = AtomicInteger()
    private val file = AtomicFile(File(context.filesDir, "usetimer-store.bin"))
    private lateinit var secret: SecretKey
    @Volatile private var root: JSONObject? = null
    @Volatile private var report: JSONObject? = null
    @Volatile private var importFile: JSONObject? = null
    @Volatile private var importRun = JSONObject()
    @Volatile private var reviewDetail: JSONObject? = null
    @Volatile private var preview: JSONObject? = null
    @Volatile private var reviewUser = ""

    companion object {
        private const val ALIAS = "usetimer-store"
        @Volatile private var instance: TimerRepository? = null

        fun get(context: Context): TimerRepository =
            instance ?: synchronized(this) { instance ?: TimerRepository(context.applicationContext).also { instance = it } }
    }

    private val storageText get() = AccountForms.noticeText(Notice(false, "storage"), 0)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        return KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
        }.generateKey()
    }

    suspend fun initialize() = withContext(Dispatchers.IO) {
        opening.withLock {
            if (root != null) return@withLock
            try {
                secret = key()
                synchronized(lock) {
                    if (file.baseFile.exists()) {
                        val bytes = file.readFully()
                        val iv = bytes.copyOfRange(1, 1 + bytes[0])
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, iv)) }
                        root = JSONObject(String(cipher.doFinal(bytes, 1 + iv.size, bytes.size - 1 - iv.size), Charsets.UTF_8))
                    } else {
                        write(JSONObject().put("server", AppState().server).put("device", UUID.randomUUID().toString()).put("queue", JSONArray()))
                    }
                }
                publish { it.copy(message = tr("האחסון המאובטח מוכן", "Secure storage is ready")) }
            } catch (e: Exception) {
                publish { it.copy(message = storageText) }
            }
        }
    }

    // Encrypts the whole document with a fresh IV; callers hold the lock.
    private fun write(doc: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret) }
        val sealed = cipher.doFinal(doc.toString().toByteArray(Charsets.UTF_8))
        val out = file.startWrite()
        try {
            out.write(byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + sealed)
            file.finishWrite(out)
        } catch (e: IOException) {
            file.failWrite(out)
            throw e
        }
        root = doc
        publish()
    }

    private fun <T> locked(block: (JSONObject) -> T): T = synchronized(lock) { block(root ?: throw IllegalStateException(storageText)) }

    private fun publish(change: (AppState) -> AppState = { it }) {
        val doc = root
        val next = mutableState.updateAndGet { current ->
            change(current).let { if (doc == null) it.copy(secureReady = false) else project(it, doc) }.copy(busy = busy.get() > 0)
        }
        val request = doc?.optJSONObject("fiduso_request")
        mutableAccount.update {
            it.copy(fidusoPending = request != null, fidusoUserCode = request?.optString("user_code").orEmpty(), fidusoExpiresAt = request?.optString("expires_at").orEmpty())
        }
        PlatformSurfaces.update(context, next)
    }

    // The server snapshot and timer with every queued mutation replayed on top.
    private fun project(s: AppState, doc: JSONObject): AppState {
        val now = Instant.now()
        val workspace = doc.optString("workspace")
        val snapshot = doc.obj("snapshot")
        val queue = doc.array("queue").objects()
        val found = LinkedHashMap<String, JSONObject>()
        snapshot.array("time_entries").objects().forEach { found[it.optString("id")] = it.copy() }
        var timer = doc.optJSONObject("timer")?.copy()
        fun replay(current: JSONObject?, m: JSONObject) = runCatching { QueueProjection.apply(current, m, now) }.getOrDefault(current)
        val pendingIds = queue.map { item ->
            val m = item.obj("mutation")
            val id = m.optString("entity_id")
            if (m.optString("workspace_id") == workspace) replay(found[id], m)?.let { found[id] = it }
            timer = if (m.optString("operation") == "timer.start") replay(null, m) else if (timer?.optString("id") == id) replay(timer, m) else timer
            id
        }.toSet()
        fun toEntry(it: JSONObject) = TimeEntry(
            it.optString("id"), it.optString("description"), it.nullable("project_id"), it.optString("start_at"), it.nullable("stop_at"),
            it.optLong("version"), it.optBoolean("billable"), it.optString("id") in pendingIds, it.nullable("deleted_at") != null,
            it.optString("workspace_id"), it.optBoolean("locked"), it.nullable("task_id"), it.nullable("merged_into"), it.nullable("paused_at"),
            it.array("tag_ids").let { tags -> (0 until tags.length()).map(tags::getString) },
        )
        val (deleted, live) = found.values.map(::toEntry).sortedByDescending { it.start }.partition { it.deleted }
        val catalog = listOf("clients", "projects", "tags").associateWith { name ->
            snapshot.array(name).objects().map { CatalogRow(it.optString("id"), it.optString("name"), it.optBoolean("active", true), it.nullable("client_id"), it.optString("color"), it.optBoolean("billable_default")) }
        }
        val blocked = queue.firstOrNull()?.takeIf { it.optString("status") != "pending" }
        val workspaces = doc.array("workspaces").objects()
        val me = doc.obj("me")
        val rate = snapshot.optJSONObject("current_rate")
        return s.copy(
            server = doc.optString("server"),
            workspaces = workspaces.map { CatalogItem(it.optString("id"), it.optString("name")) },
            workspaceId = workspace,
            projects = catalog.getValue("projects").filter { it.active }.map { CatalogItem(it.id, it.name) },
            entries = live,
            timer = timer?.takeIf { it.isNull("stop_at") && it.isNull("deleted_at") }?.let(::toEntry),
            pending = queue.size,
            conflicts = queue.count { it.optString("status") != "pending" },
            conflictDetails = blocked?.let { AccountForms.apiMessage(if (it.optString("status") == "conflict") 409 else 422, it.obj("result")) }.orEmpty(),
            timezone = workspaces.firstOrNull { it.optString("id") == workspace }?.optString("timezone")?.ifBlank { null } ?: s.timezone,
            secureReady = true,
            accountSignedIn = AccountAccess.from(doc) == AccountAccess.SIGNED_IN,
            accountName = me.optString("display_name"),
            deletedEntries = deleted,
            canManageCatalog = snapshot.optBoolean("can_manage_catalog"),
            catalog = catalog,
            actorId = me.optString("id"),
            currentHourlyRate = rate?.nullable("hourly_rate"),
            currentCurrency = rate?.nullable("currency"),
            needsFirstWorkspace = FirstWorkspace.needed(doc),
            suggestions = RecentSuggestions.from(live),
            accountAccess = AccountAccess.from(doc),
        )
    }

    // Runs on the IO dispatcher with the store opened and the busy flag raised.
    private suspend fun <T> work(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        initialize()
        busy.incrementAndGet()
        publish()
        try {
            block()
        } finally {
            busy.decrementAndGet()
            publish()
        }
    }

    private fun request(method: String, path: String, body: JSONObject? = null, version: Long? = null, key: String? = null): Pair<Int, ByteArray> {
        val doc = root
        val connection = URL((doc?.optString("server") ?: state.value.server) + "/api/v1" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            doc?.optJSONObject("auth")?.optString("token")?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            version?.let { connection.setRequestProperty("If-Match", "\"$it\"") }
            key?.let { connection.setRequestProperty("Idempotency-Key", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val bytes = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (status == 401 && parse(bytes).obj("error").optString("code") == "SESSION_EXPIRED") {
                synchronized(lock) { root?.let { write(it.copy().put("session_expired", true)) } }
            }
            return status to bytes
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(bytes: ByteArray) = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    private fun call(method: String, path: String, body: JSONObject? = null, version: Long? = null) =
        request(method, path, body, version).let { (status, bytes) -> status to parse(bytes) }

    // The body of a 2xx reply; any other status becomes ApiFailure with the server's message.
    private fun fetch(method: String, path: String, body: JSONObject? = null, version: Long? = null, key: String? = null): ByteArray {
        val (status, bytes) = request(method, path, body, version, key)
        if (status !in 200..299) throw ApiFailure(status, AccountForms.apiMessage(status, parse(bytes)))
        return bytes
    }

    private fun api(method: String, path: String, body: JSONObject? = null, version: Long? = null, key: String? = null): JSONObject =
        parse(fetch(method, path, body, version, key))

    private fun workspace() = state.value.workspaceId.ifBlank { throw IllegalStateException(tr("אין סביבת עבודה", "No workspace")) }

    private fun device() = locked { it.optString("device") }

    private fun writeTo(uri: Uri, bytes: ByteArray) =
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } ?: throw IOException(uri.toString())

    private fun failureNotice(e: Exception, code: String) = when (e) {
        is ApiFailure -> Notice(false, "localized", e.userText)
        is IOException -> Notice(false, "network")
        else -> e.message?.let { Notice(false, "localized", it) } ?: Notice(false, code)
    }

    // A new server, account or workspace: results of the previous scope are dropped.
    private fun newScope() {
        report = null
        importFile = null
        importRun = JSONObject()
        closeReview()
        mutableReview.update { it.copy(periods = emptyList(), notice = null, allowance = null) }
        publish {
            it.copy(
                scopeGeneration = it.scopeGeneration + 1, reportRows = emptyList(), reportSeconds = 0, reportWarnings = "", reportHasMore = false,
                importSummary = "", importReady = false, importHistory = emptyList(), importActions = emptyList(), importReconciliation = "", periods = emptyList(),
            )
        }
    }

    fun ensurePeriodicSync() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "timer-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<TimerSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    // Me, the workspaces, the chosen workspace's snapshot and the timer, checked by WorkspaceContext.
    private fun reload(target: String?) {
        val me = api("GET", "/me")
        val workspaces = api("GET", "/workspaces").array("items")
        val next = WorkspaceContext.candidate(locked { it }, target, me, workspaces, { api("GET", "/workspaces/$it/snapshot") }, { api("GET", "/timer") })
        locked { latest ->
            write(latest.copy().also { doc ->
                listOf("me", "workspaces", "workspace", "snapshot", "timer").forEach { doc.put(it, next.get(it)) }
                if (!next.has(FirstWorkspace.PENDING)) doc.remove(FirstWorkspace.PENDING)
            })
        }
        mutableAccount.update { it.copy(signInEmail = me.optString("email").ifBlank { it.signInEmail }) }
    }

    suspend fun synchronize(): Boolean = work {
        syncing.withLock {
            try {
                if (AccountAccess.from(locked { it }) != AccountAccess.SIGNED_IN) {
                    throw IllegalStateException(tr("אין כניסה פעילה; השינויים נשמרים במכשיר", "Not signed in; changes are kept on this device"))
                }
                while (true) {
                    val head = locked { it }.array("queue").optJSONObject(0)?.takeIf { it.optString("status") == "pending" } ?: break
                    val result = api("POST", "/sync/mutations", JSONObject().put("device_id", device()).put("mutation", head.obj("mutation")))
                    locked { SyncAcknowledgement.apply(it, head, result, ::write) }
                    if (result.optString("status") != "accepted") break
                }
                reload(null)
                val synced = state.value.pending == 0
                publish { it.copy(message = if (synced) tr("הכול מסונכרן", "Everything is synced") else it.conflictDetails) }
                synced
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                publish { it.copy(message = AccountForms.userMessage(e, e.message ?: AccountForms.genericMessage(-1))) }
                false
            }
        }
    }

    suspend fun connect(value: String) = work {
        val server = TimerRules.server(value, BuildConfig.DEBUG)
        if (server != locked { it.optString("server") }) {
            locked { write(AccountState.logout(it) {}.put("server", server)) }
            mutableAccount.value = AccountScreen()
            newScope()
        }
        loadAuthInfo()
    }

    private suspend fun enqueue(operation: String, entry: TimeEntry?, payload: JSONObject, id: String = entry?.id.orEmpty(), workspace: String = entry?.workspaceId.orEmpty()) = work {
        locked { doc ->
            val mutation = JSONObject().put("mutation_id", UUID.randomUUID().toString()).put("operation", operation).put("entity_id", id)
                .put("workspace_id", workspace).put("base_version", entry?.version ?: 0).put("payload", payload).put("queued_at", Instant.now().toString())
            write(doc.copy().also { it.getJSONArray("queue").put(JSONObject().put("status", "pending").put("mutation", mutation)) })
        }
        val count = state.value.pending
        publish { it.copy(message = tr("נשמר במכשיר · $count ממתינים לסנכרון", "Saved on this device · $count awaiting sync")) }
    }

    private fun fields(description: String, projectId: String?, billable: Boolean) =
        JSONObject().put("description", description.trim()).put("project_id", projectId ?: JSONObject.NULL).put("billable", billable)

    private fun instant(text: String) = Instant.parse(text.trim()).toString()

    private fun entry(id: String) = state.value.let { it.entries + it.deletedEntries + listOfNotNull(it.timer) }.firstOrNull { it.id == id }
        ?: throw IllegalArgumentException(tr("הרשומה לא נמצאה", "The entry was not found"))

    suspend fun start(description: String, projectId: String?, billable: Boolean, tagIds: List<String> = emptyList()) {
        initialize()
        enqueue("timer.start", null, fields(description, projectId, billable).put("tag_ids", JSONArray(tagIds)).put("start_at", Instant.now().toString()), UUID.randomUUID().toString(), workspace())
    }

    // A tap drawn for an older timer (id and version) is refused.
    private suspend fun timerChange(operation: String, id: String?, version: Long?, field: String, at: Instant) {
        initialize()
        val timer = state.value.timer?.takeIf { id == null || it.id == id && it.version == version }
            ?: throw IllegalStateException(tr("אין טיימר פעיל תואם; דבר לא שונה", "No matching running timer; nothing was changed"))
        enqueue(operation, timer, JSONObject().put(field, at.toString()))
    }

    suspend fun stop(at: Instant = Instant.now(), id: String? = null, version: Long? = null) = timerChange("timer.stop", id, version, "stop_at", at)

    suspend fun pause(at: Instant = Instant.now(), id: String? = null, version: Long? = null) = timerChange("timer.pause", id, version, "pause_at", at)

    suspend fun resume(at: Instant = Instant.now(), id: String? = null, version: Long? = null) = timerChange("timer.resume", id, version, "resume_at", at)

    suspend fun manual(description: String, projectId: String?, from: String, to: String, billable: Boolean, tagIds: List<String>) {
        initialize()
        val payload = fields(description, projectId, billable).put("tag_ids", JSONArray(tagIds)).put("start_at", instant(from)).put("stop_at", instant(to))
        enqueue("entry.create", null, payload, UUID.randomUUID().toString(), workspace())
    }

    suspend fun editEntry(id: String, description: String, projectId: String?, billable: Boolean, start: String, stop: String) {
        initialize()
        val payload = fields(description, projectId, billable).put("start_at", instant(start)).put("stop_at", if (stop.isBlank()) JSONObject.NULL else instant(stop))
        enqueue("entry.update", entry(id), payload)
    }

    suspend fun deleteEntry(id: String) {
        initialize()
        enqueue("entry.delete", entry(id), JSONObject())
    }

    suspend fun restoreEntry(id: String) {
        initialize()
        enqueue("entry.restore", entry(id), JSONObject())
    }

    private fun requireSynced() = check(state.value.pending == 0) {
        tr("יש לסנכרן את השינויים הממתינים לפני פעולה זו בשרת", "Sync the pending changes before this server action")
    }

    suspend fun splitEntry(id: String, at: String) = work {
        requireSynced()
        val entry = entry(id)
        val start = Instant.parse(entry.start)
        val point = at.ifBlank { null }?.let(::instant)
            ?: start.plus(Duration.between(start, entry.stop?.let(Instant::parse) ?: Instant.now()).dividedBy(2)).toString()
        api("POST", "/workspaces/${entry.workspaceId}/time-entries/$id/split", JSONObject().put("at", point), entry.version)
        reload(null)
    }

    suspend fun mergeEntries(ids: List<String>, keepId: String) = work {
        requireSynced()
        val versions = JSONObject().also { versions -> ids.forEach { versions.put(it, entry(it).version) } }
        api("POST", "/workspaces/${workspace()}/time-entries/merge", JSONObject().put("entry_ids", JSONArray(ids)).put("keep_id", keepId).put("versions", versions))
        reload(null)
    }

    suspend fun discardBlocked() = work {
        locked { BlockedQueue.discard(it, it.array("queue").optJSONObject(0)?.obj("mutation")?.optString("mutation_id").orEmpty(), Instant.now().toString(), ::write) }
    }

    suspend fun exportPendingChanges(uri: Uri) = work {
        val doc = locked { it }
        val export = JSONObject().put("exported_at", Instant.now().toString()).put("server", doc.optString("server"))
            .put("queue", doc.array("queue")).put("recovery_history", doc.array("recovery_history"))
        writeTo(uri, export.toString(2).toByteArray(Charsets.UTF_8))
    }

    // The transcript goes to the running timer only when the capture's scope and timer still hold;
    // without a timer the caller writes it into the draft.
    internal suspend fun applyDictation(captured: DictationCapture, value: String, stillMatches: () -> Boolean) {
        initialize()
        val current = state.value
        check(
            current.scopeGeneration == captured.generation && current.actorId == captured.actor && current.workspaceId == captured.workspace &&
                current.server == captured.server && stillMatches()
        ) { tr("ההקשר השתנה מאז תחילת ההכתבה; התמלול לא הוחל", "The context changed since dictation started; the transcript was not applied") }
        val timerId = captured.timerId ?: return
        val timer = current.timer?.takeIf { it.id == timerId && it.version == captured.timerVersion }
            ?: throw IllegalStateException(tr("אין טיימר פעיל תואם; דבר לא שונה", "No matching running timer; nothing was changed"))
        enqueue("entry.update", timer, JSONObject().put("description", value.trim()))
    }

    suspend fun selectWorkspace(id: String) = work {
        if (id != state.value.workspaceId) {
            reload(id)
            newScope()
        }
    }

    suspend fun createFirstWorkspace(name: String) = work {
        val request = locked { doc -> FirstWorkspace.request(doc, name, ZoneId.systemDefault().id).also { write(doc.copy().put(FirstWorkspace.PENDING, it)) } }
        val created = try {
            api("POST", "/workspaces", request.obj("body"), key = request.getString("key"))
        } catch (e: Exception) {
            if (!FirstWorkspace.keepKey((e as? ApiFailure)?.status ?: 0)) locked { write(it.copy().apply { remove(FirstWorkspace.PENDING) }) }
            throw e
        }
        reload(created.getString("id"))
        newScope()
    }

    suspend fun loadAuthInfo() = work {
        val info = api("GET", "/auth/info")
        mutableAccount.update {
            it.copy(
                passwordMinimum = AccountForms.passwordMinimum(info),
                registrationOpen = info.optBoolean("registration_open", true),
                fidusoAccountsEnabled = info.optBoolean("fiduso_accounts_enabled"),
                fidusoGlobalLogout = info.optBoolean("fiduso_global_logout"),
                fidusoSignInAvailable = info.optBoolean("fiduso_sign_in_available"),
                fidusoNativeAvailable = info.optBoolean("fiduso_native_available"),
            )
        }
    }

    private suspend fun accountStep(form: String, failure: String, block: suspend () -> Notice) = work {
        mutableAccount.update { it.copy(busy = true, notice = null, noticeForm = form) }
        val notice = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failureNotice(e, failure)
        }
        mutableAccount.update { it.copy(busy = false, notice = notice) }
        notice
    }

    private fun secureServer() = AccountState.secureOrigin(state.value.server)

    suspend fun register(name: String, email: String, password: String, confirm: String) {
        accountStep("register", "network") {
            val screen = account.value
            val problem = if (!secureServer()) "transport" else if (!screen.registrationOpen) "registration_closed"
            else AccountForms.registrationProblem(email, name, password, confirm, screen.passwordMinimum)
            problem?.let { Notice(false, it) } ?: call("POST", "/auth/register", AccountForms.registrationRequest(email, name, password))
                .let { (status, body) -> AccountForms.registrationOutcome(status, body) }
                .also { if (it.ok) mutableAccount.update { screen -> screen.copy(signInEmail = email.trim()) } }
        }
    }

    suspend fun requestPasswordReset(email: String) {
        accountStep("recovery", "network") {
            (if (!secureServer()) "transport" else AccountForms.emailProblem(email))?.let { Notice(false, it) }
                ?: call("POST", "/auth/password-reset", AccountForms.recoveryRequest(email)).let { (status, body) -> AccountForms.recoveryOutcome(status, body) }
        }
    }

    suspend fun startFidusoSignIn(): String {
        var address = ""
        val notice = accountStep("fiduso", "fiduso_start") {
            val reply = api("POST", "/auth/fiduso/start", JSONObject().put("device_id", device()))
            val request = JSONObject().put("request_id", reply.getString("request_id")).put("user_code", reply.optString("user_code")).put("expires_at", reply.optString("expires_at"))
            address = reply.getString("browser_url")
            locked { write(it.copy().put("fiduso_request", request)) }
            Notice(true, "fiduso_opened")
        }
        return address.ifBlank { throw IllegalStateException(AccountForms.noticeText(notice, 0)) }
    }

    // An approved request signs in; an expired session that still owns queued work is renewed for the same account.
    suspend fun checkFidusoSignIn() {
        accountStep("fiduso", "fiduso_check") {
            val request = locked { it.optJSONObject("fiduso_request") } ?: return@accountStep Notice(false, "fiduso_check")
            val reply = api("POST", "/auth/fiduso/check", JSONObject().put("request_id", request.optString("request_id")).put("device_id", device()))
            when (reply.optString("status")) {
                "pending" -> Notice(true, "fiduso_pending")
                "approved" -> {
                    val save: (JSONObject) -> Unit = { write(it.apply { remove("fiduso_request") }) }
                    locked {
                        if (AccountAccess.from(it) == AccountAccess.SESSION_EXPIRED && it.array("queue").length() > 0) AccountState.reauthenticate(it, reply, save)
                        else AccountState.login(it, reply, save)
                    }
                    newScope()
                    synchronize()
                    Notice(true, "fiduso_done")
                }
                else -> Notice(false, "fiduso_expired")
            }
        }
    }

    suspend fun cancelFidusoSignIn() {
        accountStep("fiduso", "fiduso_check") {
            locked { write(it.copy().apply { remove("fiduso_request") }) }
            Notice(true, "fiduso_cancelled")
        }
    }

    fun accountPageUrl(): String? = state.value.server.takeIf(AccountState::secureOrigin)?.let { "$it/account" }

    suspend fun generateReport(type: String, from: String, to: String, group: String, projectId: String?, billing: String, search: String) = work {
        val workspace = workspace()
        val filters = ReportQuery.filters(projectId, when (billing) { "billable" -> true; "non-billable" -> false; else -> null }, search)
        val body = JSONObject().put("type", type).put("from_date", from.trim()).put("to_date", to.trim()).put("timezone", state.value.timezone)
            .put("group_by", group).put("filters", filters)
        showReport(api("POST", "/workspaces/$workspace/reports", body).put("workspace_id", workspace))
    }

    private fun currentReport() = report ?: throw IllegalStateException(tr("הפק דוח תחילה", "Generate a report first"))

    private fun reportPath(report: JSONObject) = "/workspaces/${report.optString("workspace_id")}/reports/${report.optString("snapshot_id")}"

    suspend fun loadMoreReport() = work {
        val current = currentReport()
        showReport(ReportQuery.appendPage(current, api("GET", "${reportPath(current)}/rows?cursor=${URLEncoder.encode(current.optString("next_cursor"), "UTF-8")}")))
    }

    private fun showReport(next: JSONObject) {
        report = next
        val rows = next.array("rows").objects().map { ReportLine(it.optString("label"), it.optLong("raw_seconds"), it.optLong("rounded_seconds"), it.optString("revenue")) }
        publish { it.copy(reportRows = rows, reportSeconds = next.optLong("total_seconds"), reportWarnings = next.array("warnings").toString(), reportHasMore = next.optBoolean("has_more")) }
    }

    suspend fun exportReport(uri: Uri, format: String) = work { writeTo(uri, fetch("GET", "${reportPath(currentReport())}/export?format=$format")) }

    suspend fun chooseImportFile(uri: Uri, sourceName: String, ownershipConfirmed: Boolean) = work {
        val csv = context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: throw IOException(uri.toString())
        importFile = JSONObject().put("source_name", sourceName.trim()).put("file_name", uri.lastPathSegment.orEmpty())
            .put("ownership_confirmed", ownershipConfirmed).put("csv", csv)
        showImport(JSONObject())
    }

    private fun showImport(run: JSONObject) {
        importRun = run
        val counts = run.optJSONObject("reconciliation")
        publish {
            it.copy(
                importSummary = ImportRules.summary(run),
                importActions = ImportRules.actions(run),
                importReady = importFile != null,
                importReconciliation = counts?.let { c ->
                    tr(
                        "הותאמו ${c.optInt("matched")} · חסרות ${c.optInt("missing")} · שונו ${c.optInt("changed")}",
                        "Matched ${c.optInt("matched")} · missing ${c.optInt("missing")} · changed ${c.optInt("changed")}",
                    )
                }.orEmpty(),
            )
        }
    }

    suspend fun previewImport() = work {
        showImport(api("POST", "/workspaces/${workspace()}/imports", importFile ?: throw IllegalStateException(tr("בחר קובץ CSV תחילה", "Choose a CSV file first"))))
    }

    suspend fun loadImportHistory() = work {
        val runs = api("GET", "/workspaces/${workspace()}/imports").array("items").objects()
        publish { it.copy(importHistory = runs.map { run -> CatalogItem(run.optString("id"), "${run.optString("source_name")} · ${ImportRules.stateText(run.optString("state"))}") }) }
    }

    suspend fun openImport(item: CatalogItem) = work { showImport(api("GET", "/workspaces/${workspace()}/imports/${item.id}")) }

    private suspend fun importStep(step: String) = work {
        showImport(api("POST", "/workspaces/${workspace()}/imports/${importRun.optString("id")}/$step", JSONObject()))
        if (step == "apply" || step == "reconcile") reload(null)
    }

    suspend fun applyImport() = importStep("apply")

    suspend fun pauseImport() = importStep("pause")

    suspend fun resumeImport() = importStep("resume")

    suspend fun cancelImport() = importStep("cancel")

    suspend fun reconcileImport() = importStep("reconcile")

    // Review work reports through the review notice; a ReviewRules refusal carries its code as the message.
    private suspend fun reviewStep(done: String?, block: suspend () -> Unit) = work {
        mutableReview.update { it.copy(loading = true, notice = null) }
        val notice = try {
            block()
            done?.let { Notice(true, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = e.message.orEmpty()
            if (e is IllegalArgumentException && code.matches(Regex("[a-z_]+"))) Notice(false, code) else failureNotice(e, "server")
        }
        mutableReview.update { it.copy(loading = false, notice = notice) }
    }

    private fun loadList() {
        val scope = review.value.scope
        val list = api("GET", ReviewRules.listPath(state.value.workspaceId, scope) ?: throw IllegalArgumentException("no_workspace"))
        mutableReview.update { it.copy(periods = ReviewRules.listRows(list, it.onlySubmitted), allowance = SubmissionRules.allowance(list) ?: it.allowance) }
        if (scope == "mine") publish {
            it.copy(periods = list.array("items").objects().map { p ->
                PeriodItem(p.optString("id"), p.optString("from_date"), p.optString("to_date"), p.optString("timezone"), p.optString("status"), p.optInt("submission_revision"), p.optString("last_reason"))
            })
        }
    }

    private fun loadDetail(id: String) {
        val detail = api("GET", ReviewRules.detailPath(state.value.workspaceId, id) ?: throw IllegalArgumentException("invalid_period"))
        val viewer = state.value.actorId
        reviewDetail = detail
        preview = null
        mutableReview.update {
            it.copy(
                detail = ReviewRules.detail(detail, viewer, reviewUser), canPrepare = SubmissionRules.canPrepare(detail, viewer),
                previewReady = false, previewSeconds = 0, previewEntries = 0, previewBlockers = emptyList(), previewSplits = 0,
            )
        }
    }

    // A refused period action reloads the detail when the reply says it is outdated.
    private fun confirm(confirmed: Boolean, status: Int, body: JSONObject, id: String) {
        if (confirmed) return
        if (ReviewRules.staleReply(status)) loadDetail(id)
        throw ApiFailure(status, AccountForms.apiMessage(status, body))
    }

    suspend fun setReviewScope(scope: String) {
        mutableReview.update { it.copy(scope = scope) }
        refreshReviews()
    }

    suspend fun setReviewOnlySubmitted(only: Boolean) {
        mutableReview.update { it.copy(onlySubmitted = only) }
        refreshReviews()
    }

    suspend fun refreshReviews() = reviewStep(null) { loadList() }

    internal suspend fun openReview(period: ReviewPeriod) = reviewStep(null) {
        reviewUser = period.userName
        loadDetail(period.id)
    }

    fun closeReview() {
        reviewDetail = null
        preview = null
        mutableReview.update { it.copy(detail = null, canPrepare = false, previewReady = false) }
    }

    suspend fun reviewAction(action: String, reason: String) = reviewStep("${action}_done") {
        val detail = reviewDetail ?: throw IllegalArgumentException("no_period")
        val request = ReviewRules.actionRequest(detail, state.value.actorId, action, reason)
        val (status, body) = call("POST", request.path, request.body, request.ifMatch)
        val id = detail.obj("period").optString("id")
        confirm(ReviewRules.confirmed(status, body), status, body, id)
        loadDetail(id)
        loadList()
    }

    suspend fun createPeriod(from: String, to: String) = reviewStep("period_created") {
        val body = SubmissionRules.createBody(from.trim(), to.trim(), state.value.timezone)
        val reply = api("POST", "/workspaces/${workspace()}/timesheets", body)
        reviewUser = state.value.accountName
        loadDetail(reply.obj("period").getString("id"))
    }

    private fun periodPath(period: JSONObject) =
        ReviewRules.detailPath(period.optString("workspace_id"), period.optString("id")) ?: throw IllegalArgumentException("no_period")

    suspend fun previewPeriod() = reviewStep("preview_ready") {
        val period = (reviewDetail ?: throw IllegalArgumentException("no_period")).obj("period")
        if (state.value.pending != 0) throw IllegalArgumentException("queue_pending")
        val path = periodPath(period)
        val reply = api("POST", "$path/preview", JSONObject().put("local_queue_empty", true))
        preview = reply
        mutableReview.update {
            it.copy(
                previewReady = true, previewSeconds = reply.optLong("total_seconds"), previewEntries = reply.optInt("entry_count"),
                previewBlockers = reply.array("blockers").objects().map { blocker -> blocker.optString("message") }, previewSplits = reply.array("boundary_splits").length(),
            )
        }
    }

    fun canSubmitPeriod(confirmLock: Boolean, confirmSplits: Boolean) =
        SubmissionRules.canSubmit(preview, state.value.pending == 0, confirmLock, confirmSplits, review.value.allowance)

    suspend fun submitPeriod(confirmLock: Boolean, confirmSplits: Boolean) = reviewStep("submit_done") {
        val ready = preview?.takeIf { canSubmitPeriod(confirmLock, confirmSplits) } ?: throw IllegalArgumentException("not_allowed")
        val period = reviewDetail?.obj("period") ?: throw IllegalArgumentException("no_period")
        val id = period.optString("id")
        val path = periodPath(period)
        val (status, body) = call("POST", "$path/submit", SubmissionRules.submitBody(ready, confirmSplits), period.optLong("version"))
        SubmissionRules.allowanceFromLimit(body)?.let { limit -> mutableReview.update { it.copy(allowance = limit) } }
        confirm(status in 200..299, status, body, id)
        loadDetail(id)
        loadList()
    }

    private fun catalogItem(resource: String, id: String) = locked { it }.obj("snapshot").array(resource).objects().firstOrNull { it.optString("id") == id }
        ?: throw IllegalArgumentException(tr("הפריט לא נמצא", "The item was not found"))

    suspend fun saveCatalogItem(resource: String, id: String, name: String, clientId: String?, color: String, billable: Boolean) = work {
        val workspace = workspace()
        if (id.isBlank()) {
            api("POST", "/workspaces/$workspace/$resource", CatalogOps.createBody(resource, name, clientId, color, billable))
        } else {
            val item = catalogItem(resource, id)
            val body = CatalogOps.editBody(resource, item, name, clientId, color, billable)
            if (body.length() > 0) api("PUT", "/workspaces/$workspace/$resource/$id", body, item.optLong("version"))
        }
        reload(null)
    }

    suspend fun archiveCatalogItem(resource: String, id: String) = work {
        val item = catalogItem(resource, id)
        val action = CatalogOps.archiveAction(item) ?: throw IllegalStateException(tr("לפריט אין גרסה מהשרת; רענן ונסה שוב", "This item has no server version; refresh and try again"))
        api("POST", "/workspaces/${workspace()}/$resource/$id/$action", JSONObject(), item.optLong("version"))
        reload(null)
    }

    suspend fun checkForUpdate(manual: Boolean = false) = withContext(Dispatchers.IO) {
        initialize()
        val now = System.currentTimeMillis()
        if (!UpdateRules.shouldCheck(root?.optLong("update_checked_at") ?: 0L, now, manual)) return@withContext
        publish { it.copy(updateCheckStatus = UpdateCheckStatus.CHECKING) }
        try {
            val update = UpdateRules.available(api("GET", "/app/update-manifest"), BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
            if (root != null) locked { write(it.copy().put("update_checked_at", now)) }
            publish { it.copy(updateAvailable = update, updateCheckStatus = if (update == null) UpdateCheckStatus.LATEST else UpdateCheckStatus.IDLE) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            publish { it.copy(updateCheckStatus = UpdateCheckStatus.FAILED) }
        }
    }

    fun dismissUpdate() = publish { it.copy(updateAvailable = null) }
}
