/*
 * Holds, as one immutable value, what the app shows: server and account status, the chosen
 * workspace with its projects and entries, the running timer, pending and conflict counts, report
 * and import results, catalog data and update status. Every field has a default, so a bare
 * AppState() is the starting state, with secure storage not ready and nothing loaded.
 */
package app.usetimer

/**
 * With only val fields, a change means copy() with the new values; equals compares every field.
 */
data class AppState(
    val server: String = "https://tracker.example",
    val message: String = tr("טוען אחסון מאובטח…", "Loading secure storage…"),
    val busy: Boolean = false,
    val workspaces: List<CatalogItem> = emptyList(),
    val workspaceId: String = "",
    val projects: List<CatalogItem> = emptyList(),
    val entries: List<TimeEntry> = emptyList(),
    val timer: TimeEntry? = null,
    val pending: Int = 0,
    val conflicts: Int = 0,
    val timezone: String = "Asia/Jerusalem",
    val reportRows: List<ReportLine> = emptyList(),
    val reportSeconds: Long = 0,
    val reportWarnings: String = "",
    val importSummary: String = "",
    val importReady: Boolean = false,
    val secureReady: Boolean = false,
    val periods: List<PeriodItem> = emptyList(),
    val conflictDetails: String = "",
    val accountSignedIn: Boolean = false,
    val accountName: String = "",
    val importHistory: List<CatalogItem> = emptyList(),
    val importActions: List<String> = emptyList(),
    val importReconciliation: String = "",
    val reportHasMore: Boolean = false,
    val deletedEntries: List<TimeEntry> = emptyList(),
    val canManageCatalog: Boolean = false,
    val catalog: Map<String, List<CatalogRow>> = emptyMap(),
    val actorId: String = "",
    val scopeGeneration: Long = 0,
    val currentHourlyRate: String? = null,
    val currentCurrency: String? = null,
    val needsFirstWorkspace: Boolean = false,
    val suggestions: List<RecentSuggestion> = emptyList(),
    val updateAvailable: UpdateInfo? = null,
    val accountAccess: AccountAccess = AccountAccess.NEVER_SIGNED_IN,
    val updateCheckStatus: UpdateCheckStatus = UpdateCheckStatus.IDLE
)
