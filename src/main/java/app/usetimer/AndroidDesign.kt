/*
 * Renders the timer panel and the today/this-week time summary as Compose UI, driven by an
 * AppState snapshot and a `now` instant supplied by the caller. TimerHero derives its status
 * chips, elapsed clock, billing estimate and control buttons from `state.timer`, and hands button
 * taps back through callbacks rather than changing state itself. HeroControl is the shared round
 * icon button behind those controls. TimeSummary turns saved entries plus the running timer into
 * per-window totals through timeSummaryTotal, clipping each row to the window in the user's time
 * zone. Both composables read `now` directly, so the times shown only move when the caller
 * recomposes with a newer instant.
 */
package app.usetimer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Currency

/**
 * Dark tint used at 0.68 alpha behind every chip and round control, and at 0.24 alpha as an
 * overlay that darkens the whole hero gradient.
 */
val HeroInk = Color(0xFF0D0E10)

val HeroWhite = Color.White

/**
 * Gradient stops used while a timer exists; IdleHero below replaces them when `state.timer` is
 * null.
 */
private val RunningHero = listOf(0xFF4D6FD6, 0xFF6F8DD9, 0xFF9BB0EE).map(::Color)

private val IdleHero = listOf(0xFF121318, 0xFF1D2029, 0xFF2A2F3D).map(::Color)

/**
 * Hero panel for the active timer. A null `state.timer` means idle, a non-null `pausedAt` means
 * paused, and anything else means running; every label, icon and colour branches on these three
 * cases. The `content` slot is placed in a surface card between the status chips and the clock.
 */
@Composable
fun TimerHero(
    state: AppState,
    now: Instant,
    onStartStop: () -> Unit,
    onPauseResume: () -> Unit,
    onVoice: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val timer = state.timer
    // One shared flag disables all three controls at once: while busy, before secure storage is
    // ready, without an actor or workspace id, or while any conflict count is nonzero.
    val disabled = state.busy ||
        !state.secureReady ||
        state.actorId.isBlank() ||
        state.workspaceId.isBlank() ||
        state.conflicts != 0
    // Background order matters: the gradient is painted first, then the translucent ink layer on
    // top of it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraLarge)
            .background(
                Brush.linearGradient(if (timer == null) IdleHero else RunningHero)
            )
            .background(HeroInk.copy(alpha = 0.24f))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = HeroInk.copy(alpha = 0.68f),
            contentColor = HeroWhite,
        ) {
            Text(
                if (timer == null) tr("מוכנים להתחיל?", "Ready to start?")
                else if (timer.pausedAt != null) tr("טיימר מושהה", "Timer paused")
                else tr("טיימר פועל", "Timer running"),
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (timer != null) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = HeroInk.copy(alpha = 0.68f),
                contentColor = HeroWhite,
            ) {
                // A blank description falls back to a generic running-timer label, so the chip
                // never renders empty.
                Text(
                    timer.description.ifBlank { tr("טיימר פעיל", "Running timer") },
                    Modifier.padding(12.dp),
                    color = HeroWhite,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = HeroInk.copy(alpha = 0.68f),
                contentColor = HeroWhite,
            ) {
                // A pending timer has not yet been confirmed, so the chip says it lives only on
                // this device until sync.
                Text(
                    if (timer.pending) tr("נשמר במכשיר · ממתין לסנכרון", "Saved on this device · awaiting sync")
                    else tr("נשמר בשרת", "Saved on the server"),
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                content()
            }
        }
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no timer the clock shows a fixed zero string, so the format call never runs on
            // a missing timer.
            NumericText(
                timer?.let { TimerRules.format(TimerRules.elapsed(it, now)) } ?: "00:00:00",
                style = MaterialTheme.typography.displayLarge.copy(
                    color = HeroWhite,
                    fontWeight = FontWeight.Light,
                ),
            )
            // The rate arrives as a string; text that BigDecimal cannot parse, or a negative
            // value, becomes null, and that hides the estimate.
            val rate = state.currentHourlyRate
                ?.let { runCatching { BigDecimal(it) }.getOrNull() }
                ?.takeIf { it.signum() >= 0 }
            // Unknown currency codes throw in Currency.getInstance and are turned into null here,
            // which also hides the estimate.
            val currency = state.currentCurrency?.let { code ->
                runCatching { Currency.getInstance(code) }.getOrNull()
            }
            // The estimate is shown only for a timer in the current workspace with a known actor,
            // because the rate and currency belong to the current workspace.
            if (timer != null && rate != null && currency != null &&
                timer.workspaceId == state.workspaceId && state.actorId.isNotBlank()
            ) {
                // Hourly rate times elapsed seconds, divided by 3600 and rounded half-up to the
                // currency's minor units. For example, a rate of 30 and 5400 seconds with two
                // fraction digits gives 162000 / 3600 = 45.00. Non-billable timers show zero.
                // Fraction digits are clamped because some currencies report -1.
                val billed = if (!timer.billable) BigDecimal.ZERO else rate
                    .multiply(BigDecimal(TimerRules.elapsed(timer, now)))
                    .divide(
                        BigDecimal(3_600),
                        currency.defaultFractionDigits.coerceAtLeast(0),
                        RoundingMode.HALF_UP,
                    )
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = HeroInk.copy(alpha = 0.68f),
                    contentColor = HeroWhite,
                ) {
                    Column(
                        Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            tr(
                                "הערכה לפי התעריף הנוכחי, לא סכום חשבונאי",
                                "Estimate at the current rate, not a billing amount",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        NumericText(
                            "${billed.toPlainString()} ${currency.currencyCode}",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = HeroWhite,
                            ),
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pause and resume only make sense for an existing timer, so that button is
                // omitted when idle.
                if (timer != null) {
                    HeroControl(
                        label = if (timer.pausedAt == null) {
                            tr("השהה טיימר", "Pause timer")
                        } else {
                            tr("המשך טיימר", "Resume timer")
                        },
                        icon = if (timer.pausedAt == null) R.drawable.ic_timer_pause
                        else R.drawable.ic_timer_play,
                        enabled = !disabled,
                        size = 60,
                        color = HeroInk.copy(alpha = 0.68f),
                        onClick = onPauseResume,
                    )
                }
                // The centre button both starts and stops. It is larger (96) and coloured by
                // state, and taps go to onStartStop whichever action it shows.
                HeroControl(
                    label = if (timer == null) tr("התחל טיימר", "Start timer")
                    else tr("עצור טיימר", "Stop timer"),
                    icon = if (timer == null) R.drawable.ic_timer_play else R.drawable.ic_timer_stop,
                    enabled = !disabled,
                    size = 96,
                    color = if (timer == null) Color(0xFF3D5CAE) else Color(0xFFAD3934),
                    onClick = onStartStop,
                )
                HeroControl(
                    label = tr("הכתבת תיאור", "Dictate description"),
                    icon = R.drawable.ic_timer_mic,
                    enabled = !disabled,
                    size = 60,
                    color = HeroInk.copy(alpha = 0.68f),
                    onClick = onVoice,
                )
            }
            // Caption under the buttons repeats the start/stop action in text.
            Surface(
                shape = CircleShape,
                color = HeroInk.copy(alpha = 0.68f),
                contentColor = HeroWhite,
            ) {
                Text(
                    if (timer == null) tr("התחל טיימר", "Start timer")
                    else tr("עצור טיימר", "Stop timer"),
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Round filled button of at least `size` dp each way. The label is used only as the icon's content
 * description, so it carries the accessible name. Only the 96 size gets the larger 36dp icon;
 * every other size uses 24dp.
 */
@Composable
private fun HeroControl(
    label: String,
    icon: Int,
    enabled: Boolean,
    size: Int,
    color: Color,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .sizeIn(minWidth = size.dp, minHeight = size.dp)
            .clientFocus(),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = HeroWhite,
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        Icon(
            painterResource(icon),
            contentDescription = label,
            modifier = if (size == 96) Modifier.size(36.dp) else Modifier.size(24.dp),
        )
    }
}

@Composable
fun TimeSummary(state: AppState, now: Instant) {
    // An empty or invalid zone id makes ZoneId.of throw, so totals fall back to UTC days.
    val zone = runCatching { ZoneId.of(state.timezone) }.getOrDefault(ZoneOffset.UTC)
    val today = now.atZone(zone).toLocalDate()
    // Monday on or before today. A Wednesday gives that week's Monday; a Monday gives itself.
    val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // Entries come first, so when the running timer's id already exists as an entry, distinctBy
    // later keeps the entry copy. A timer from another workspace is left out.
    val totals = state.entries + listOfNotNull(
        state.timer?.takeIf { timer -> timer.workspaceId == state.workspaceId },
    )
    // The Row and the footnote Text are emitted as siblings, so how they stack depends on the
    // caller's layout.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cards share the same end (the start of tomorrow) and differ only in their start
        // date.
        listOf(
            tr("הזמן המקומי שלי היום", "My local time today") to today,
            tr("הזמן המקומי שלי השבוע", "My local time this week") to week,
        ).forEach { (label, from) ->
            Card(
                Modifier.weight(1f),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            ) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    NumericText(
                        TimerRules.format(timeSummaryTotal(zone, today, totals, state, now, from)),
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontFamily = ClientNumericFont,
                        ),
                    )
                }
            }
        }
    }
    Text(
        tr(
            "כולל מידע שמור במכשיר ושינויים ממתינים; שבוע מיום שני, לפי אזור הזמן שלך.",
            "Includes data saved on this device and pending changes; weeks start on Monday, in your time zone.",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Seconds of work inside the window that runs from the start of `from` to the start of the day
 * after `today`, in `zone`. Rows are first de-duplicated by id and restricted to the current
 * workspace with deleted rows dropped. Each row is then clipped to the window and summed.
 */
private fun timeSummaryTotal(
    zone: ZoneId,
    today: LocalDate,
    rows: List<TimeEntry>,
    state: AppState,
    now: Instant,
    from: LocalDate,
): Long {
    // Window bounds are computed in the user's zone, so a day here may be 23 or 25 hours long
    // across a DST change.
    val start = from.atStartOfDay(zone).toInstant()
    val end = today.plusDays(1).atStartOfDay(zone).toInstant()
    return rows.distinctBy { it.id }
        .filter { it.workspaceId == state.workspaceId && !it.deleted }
        .sumOf { row ->
            // Rows with unparsable timestamps count as zero
            runCatching {
                // A row that began before the window counts from the window start. For example, a
                // row running from Sunday 23:00 to Monday 01:00 adds 3600 seconds to the week.
                val rowStart = Instant.parse(row.start).coerceAtLeast(start)
                // The row ends at its stop time, else at its pause time, else at `now`; a paused
                // row therefore stops accruing at the pause.
                val rowEnd = row.stop?.let { Instant.parse(it) }
                    ?: row.pausedAt?.let { Instant.parse(it) }
                    ?: now
                // Rows lying wholly outside the window give a negative span, which is clamped to
                // zero instead of reducing the total.
                Duration.between(rowStart, rowEnd.coerceAtMost(end)).seconds.coerceAtLeast(0)
            }.getOrDefault(0L)
        }
}
