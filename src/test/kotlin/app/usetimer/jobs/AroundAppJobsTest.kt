/*
 * Runs the timer from outside the main screen: the notification, the home-screen widget and the
 * quick settings tile. Each surface is used the way the system would use it, through notification
 * PendingIntents, widget view clicks or tile calls. Each wait then checks both the server's
 * entries and the surface's own labels, and also checks that state.busy has cleared, so a step
 * does not move on while the app still has calls in flight. running reads the signed-in user's
 * open entry from the server, not from the app's state.
 */
package app.usetimer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AroundAppJobsTest : JobTest() {
    /**
     * entriesOf is sorted by newest start, so this is the latest entry with no stop, or null when
     * nothing is running on the server.
     */
    private val running get() = entriesOf().firstOrNull { it.stop == null }
    private val app get() = compose.activity.application

    /**
     * Only the first posted notification is read, so these tests rely on the timer's notification
     * being the only one.
     */
    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    /**
     * Opens the Settings tab and asks for the permission. The shadow does not return a result by
     * itself, so the grant is recorded and then replayed to the activity with result 0, which is
     * PERMISSION_GRANTED.
     */
    private fun allowNotifications() {
        tab(3)
        press(tr("אפשר התראות", "Allow notifications"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Checks that exactly one permission was requested.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0)) }
    }

    @Test
    fun notificationActionsPauseResumeStopAndDictate() {
        signIn()
        press(tr("התחל טיימר", "Start timer"))
        await("the start") { running != null && !state.busy }
        // A running timer posts nothing until notifications are allowed.
        assertNull(notification())
        allowNotifications()
        await("the notification") { notification() != null }
        fun actions() = notification()!!.actions.map { it.title.toString() }
        // The later sends rely on this order: index 0 toggles pause and resume, index 1 stops, and
        // index 2 starts dictation.
        assertEquals(listOf("Pause", "Stop", "Dictation"), actions())
        assertEquals("Running timer", notification()!!.extras.getString(Notification.EXTRA_TEXT))
        notification()!!.actions[0].actionIntent.send()
        // Passes only when the server shows the pause and the first action has been relabelled
        // Resume.
        await("the pause on the server") { running?.pausedAt != null && !state.busy && actions()[0] == "Resume" }
        assertTrue(notification()!!.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Paused · "))
        notification()!!.actions[0].actionIntent.send()
        await("the resume on the server") { running?.pausedAt == null && !state.busy && actions()[0] == "Pause" }
        notification()!!.actions[2].actionIntent.send()
        // Dictation starts an activity with this action and does not change the timer.
        assertEquals("app.usetimer.DICTATE", shadowOf(app).nextStartedActivity.action)
        notification()!!.actions[1].actionIntent.send()
        await("the stop") { running == null && notification() == null }
    }

    @Test
    fun widgetStartsPausesAndStopsTheTimer() {
        signIn()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The id is arbitrary. Binding it to TimerWidget lets the update broadcast below reach
        // onUpdate.
        val id = 7
        widgets.bindAppWidgetId(id, ComponentName(app, TimerWidget::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TimerWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // v fails at once if a view is missing, while text returns null so await can keep polling.
        fun v(res: Int) = widgets.getViewFor(id)!!.findViewById<View>(res)!!
        fun text(res: Int) = (widgets.getViewFor(id)?.findViewById<View>(res) as? TextView)?.text?.toString()
        await("the idle widget") { text(R.id.widget_action) == "Start timer" }
        // While idle, the widget shows the app name and zero pending changes, and its pause button
        // is hidden.
        assertEquals(listOf("UseTimer", "Ready · 0 pending", View.GONE), listOf(text(R.id.widget_title), text(R.id.widget_status), v(R.id.widget_pause).visibility))
        v(R.id.widget_action).performClick()
        // A timer started from the widget gets this fixed description.
        await("a timer from the widget") { running?.description == "Timer from widget" && text(R.id.widget_action) == "Stop" && !state.busy }
        assertEquals("Timer from widget", text(R.id.widget_title))
        v(R.id.widget_pause).performClick()
        await("the pause") { running?.pausedAt != null && text(R.id.widget_pause) == "Resume" && !state.busy }
        assertTrue(text(R.id.widget_status)!!.startsWith("Paused · "))
        v(R.id.widget_voice).performClick()
        assertEquals("app.usetimer.DICTATE", shadowOf(app).nextStartedActivity.action)
        v(R.id.widget_action).performClick()
        await("the stop") { running == null && text(R.id.widget_action) == "Start timer" }
    }

    @Test
    fun quickSettingsTileStartsPausesAndResumes() {
        val tile = Robolectric.setupService(TimerTileService::class.java)
        fun awaitTile(state: Int, subtitle: String) = await(subtitle) { tile.qsTile.state == state && tile.qsTile.subtitle == subtitle && !this.state.busy }
        // The handler catches exceptions thrown on this thread, which would end the app's process
        // on a device.
        val crashes = mutableListOf<Throwable>() // what would end the app's process on a device
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        tile.onClick() // no workspace yet: the refused start leaves the tile as it was
        awaitTile(Tile.STATE_UNAVAILABLE, "Start timer")
        // Restores the previous handler so later failures are reported as usual.
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        signIn()
        // Makes the tile read the timer state again after sign-in.
        tile.onStartListening()
        awaitTile(Tile.STATE_INACTIVE, "Start timer")
        tile.onClick()
        awaitTile(Tile.STATE_ACTIVE, "Pause timer")
        tile.onClick()
        awaitTile(Tile.STATE_ACTIVE, "Resume timer")
        tile.onClick()
        awaitTile(Tile.STATE_ACTIVE, "Pause timer")
        // The label expects three pending changes after the three tile clicks.
        press("Sync (3)")
        awaitSynced()
        // Once synced, the server holds the tile's description and the entry is not paused.
        assertEquals("Timer from tile" to null, running!!.description to running!!.pausedAt)
        press(tr("עצור טיימר", "Stop timer"))
        await("the stop") { running == null && !state.busy }
        tile.onStartListening()
        awaitTile(Tile.STATE_INACTIVE, "Start timer")
    }
}
