/*
 * A granted tryBegin must be paired with finish, which clears the in-flight flag and either resets
 * the failure count or raises it, capped at 10. nextDelayMs turns that count into the next wait.
 */
package app.usetimer

/**
 * Process-singleton concurrency + cadence gate for auto-sync. One instance per process (via
 * [AutoSync]); never two concurrent runs, a minimum gap between runs regardless of trigger
 * churn, and exponential backoff after consecutive failures. Pure logic — [tryBegin] takes the
 * caller's elapsedRealtime reading explicitly.
 */
class SyncGate(
    private val minGapMs: Long = 20_000L,
    private val periodMs: Long = 3 * 60_000L,
    private val maxBackoffMs: Long = 15 * 60_000L,
) {
    private var inFlight = false
    private var lastStart: Long? = null
    private var failures = 0

    @Synchronized fun tryBegin(now: Long): Boolean {
        if (inFlight) return false
        lastStart?.let { if (now - it < minGapMs) return false }
        inFlight = true
        lastStart = now
        return true
    }

    @Synchronized fun finish(ok: Boolean) {
        inFlight = false
        failures = if (ok) 0 else minOf(failures + 1, 10)
    }

    /**
     * Each failure doubles the period: one gives 6 minutes, two give 12, and three would give 24
     * but the cap makes it 15.
     */
    @Synchronized fun nextDelayMs(): Long =
        if (failures == 0) periodMs else minOf(periodMs shl failures, maxBackoffMs)
}
