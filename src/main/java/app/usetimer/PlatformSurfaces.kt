/*
 * Mirrors the app's timer state onto three system surfaces: an ongoing notification, every placed
 * home-screen widget and the quick-settings tile. update is the single entry point and should run
 * after each state change, since it rebuilds each surface from AppState. Buttons reach
 * TimerActionReceiver as broadcasts, except dictation, which opens MainActivity. Timer-specific
 * buttons embed the entry id and version, so a tap carries the timer version it was built for.
 */
package app.usetimer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.quicksettings.TileService
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.time.Instant

object PlatformSurfaces {
    private const val CHANNEL = "timer-running"
    /**
     * A fixed ID means each update replaces the same notification, and a null timer can cancel it.
     */
    private const val NOTIFICATION = 1001

    /**
     * Sends a generic START or STOP broadcast with no entry id. Callers pass distinct request
     * codes so that separate surfaces keep separate PendingIntents.
     */
    fun action(context: Context, stop: Boolean, requestCode: Int): PendingIntent = PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(context, TimerActionReceiver::class.java)
            .setAction(if (stop) "app.usetimer.STOP" else "app.usetimer.START"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The data URI makes each id, version and operation a different Intent for PendingIntent
     * matching, which ignores extras. Without it, FLAG_UPDATE_CURRENT would reuse one
     * PendingIntent per request code and only overwrite its extras.
     */
    private fun timerAction(
        context: Context,
        operation: String,
        timer: TimeEntry,
        code: Int
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        code,
        Intent(context, TimerActionReceiver::class.java)
            .setAction("app.usetimer.$operation")
            .setData(Uri.parse("usetimer://timer/${timer.id}/${timer.version}/$operation"))
            .putExtra("entry_id", timer.id)
            .putExtra("version", timer.version),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Opens MainActivity in dictation mode, and the notification and widget share it under one
     * request code.
     */
    private fun dictation(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        7,
        Intent(context, MainActivity::class.java).setAction("app.usetimer.DICTATE"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun update(context: Context, state: AppState) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Runs on every update. Creating a channel whose ID already exists only refreshes its name
        // and keeps the user's settings.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("טיימר פעיל", "Running timer"), NotificationManager.IMPORTANCE_LOW)
        )
        val timer = state.timer
        // Notification permission is a runtime grant only from Android 13 onward. Earlier versions
        // always allow posting.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // Cancelling needs no permission, so a finished timer clears the notification even when
        // posting is denied.
        if (timer == null) {
            manager.cancel(NOTIFICATION)
        } else if (canNotify) {
            val launch = PendingIntent.getActivity(
                context,
                1,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // If start cannot be parsed, it falls back to now, so the chronometer counts from zero
            // instead of failing.
            val started = runCatching { Instant.parse(timer.start).toEpochMilli() }.getOrDefault(System.currentTimeMillis())
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_timer)
                .setContentTitle(timer.description?.ifBlank { null } ?: "UseTimer")
                .setContentText(
                    when {
                        // Paused takes priority over pending sync. With pausedAt set and pending
                        // 3, only the paused text and frozen elapsed time show.
                        timer.pausedAt != null -> tr("מושהה · ${TimerRules.format(TimerRules.elapsed(timer))}", "Paused · ${TimerRules.format(TimerRules.elapsed(timer))}")
                        state.pending > 0 -> tr("נשמר במכשיר · ${state.pending} ממתינים לסנכרון", "Saved on this device · ${state.pending} awaiting sync")
                        else -> tr("טיימר פעיל", "Running timer")
                    }
                )
                .setWhen(started)
                .setUsesChronometer(timer.pausedAt == null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(launch)
                .addAction(0, if (timer.pausedAt == null) tr("השהה", "Pause") else tr("המשך", "Resume"), timerAction(context, if (timer.pausedAt == null) "PAUSE" else "RESUME", timer, 5))
                .addAction(0, tr("עצור", "Stop"), timerAction(context, "STOP", timer, 2))
                .addAction(0, tr("הכתבה", "Dictation"), dictation(context))
                .build()
            // The permission can be revoked between the check and this call. Catching the
            // SecurityException lets the widgets and tile still refresh.
            try {
                NotificationManagerCompat.from(context).notify(NOTIFICATION, notification)
            } catch (_: SecurityException) {
            }
        }

        val widgetManager = AppWidgetManager.getInstance(context)
        val ids = widgetManager.getAppWidgetIds(ComponentName(context, TimerWidget::class.java))
        // Widgets are rebuilt only when at least one instance is placed, and one RemoteViews is
        // pushed to all ids.
        if (ids.isNotEmpty()) {
            val view = RemoteViews(context.packageName, R.layout.timer_widget).apply {
                setTextViewText(R.id.widget_title, timer?.description?.ifBlank { null } ?: "UseTimer")
                setTextViewText(
                    R.id.widget_status,
                    timer?.let {
                        "${if (it.pausedAt == null) tr("פעיל", "Running") else tr("מושהה", "Paused")} · ${TimerRules.format(TimerRules.elapsed(it))}"
                    } ?: tr("מוכן · ${state.pending} ממתינים", "Ready · ${state.pending} pending")
                )
                setTextViewText(R.id.widget_action, if (timer != null) tr("עצור", "Stop") else tr("התחל טיימר", "Start timer"))
                // Request code 3 serves both the start and stop cases. Their different actions
                // keep the two PendingIntents apart.
                setOnClickPendingIntent(
                    R.id.widget_action,
                    if (timer == null) action(context, false, 3) else timerAction(context, "STOP", timer, 3)
                )
                // With no timer this reads Pause, but the next line hides the button.
                setTextViewText(R.id.widget_pause, if (timer?.pausedAt == null) tr("השהה", "Pause") else tr("המשך", "Resume"))
                setViewVisibility(R.id.widget_pause, if (timer == null) View.GONE else View.VISIBLE)
                // The pause click is bound only when a timer exists, matching the visibility set
                // above.
                timer?.let {
                    setOnClickPendingIntent(
                        R.id.widget_pause,
                        timerAction(context, if (it.pausedAt == null) "PAUSE" else "RESUME", it, 6)
                    )
                }
                setOnClickPendingIntent(R.id.widget_voice, dictation(context))
                setOnClickPendingIntent(
                    R.id.widget_title,
                    PendingIntent.getActivity(context, 4, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            }
            widgetManager.updateAppWidget(ids, view)
        }

        // Asks the system to bind the tile service so the tile can re-read state.
        TileService.requestListeningState(context, ComponentName(context, TimerTileService::class.java))
    }
}
