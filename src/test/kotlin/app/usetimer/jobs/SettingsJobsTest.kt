/*
 * Covers the settings tab: update checks, server connection and Fiduso sign-in, account creation
 * and reset mail, sync triggers, background sync, language and theme, the item catalog, and
 * exporting or discarding pending changes. The connect helper opens the tab and submits a server
 * address, while most tests start with signIn instead. Several tests change the stub server under
 * synchronized(server), for example adding entries or expiring sessions, then drive the UI and
 * check both sides. The sync tests set private SyncGate fields by reflection and advance the
 * Robolectric main looper so that time-based syncs fire.
 */
package app.usetimer

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import app.usetimer.stubs.UseTimerServer
import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsJobsTest : JobTest() {
    /**
     * Defaults to the stub server's own url.
     */
    private fun connect(address: String = server.url) {
        awaitText(tr("הגדרות", "Settings"))
        tab(3)
        type(tr("שרת", "Server"), address)
        press(tr("התחבר", "Connect"))
    }

    @Test
    fun checksForUpdates() {
        signIn()
        tab(3)
        val check = tr("בדוק עדכונים", "Check for updates")
        press(check)
        awaitText("Version 1.0.4 is available.")
        press("View")
        // View starts an activity whose data is the release apk under the server's downloads path.
        assertEquals("${server.url}/downloads/usetimer-1.0.4.apk", started().dataString)
        press("Dismiss")
        await("the banner to close") { !shown("is available.") }
        // A release equal to the installed build yields the latest-version message.
        server.androidRelease = UseTimerServer.Release(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        press(check)
        awaitText(tr("מותקנת הגרסה העדכנית ביותר (", "You have the latest version (") + BuildConfig.VERSION_NAME + ").")
        // With no release on the server, the check reports that it could not check.
        server.androidRelease = null
        press(check)
        awaitText(tr("לא ניתן לבדוק כעת. נסה שוב מאוחר יותר.", "Could not check now. Try again later."))
    }

    @Test
    fun connectsAndSignsInWithFiduso() {
        connect("http://tracker.example")
        awaitText("Use HTTPS; HTTP is allowed only for private development addresses")
        // A public HTTP host is refused, and the stored address is rewritten to https.
        assertEquals("https://tracker.example", state.server)
        connect()
        // The Fiduso option comes from the connected server, so sign-in waits until it is reported
        // available.
        await("the server's sign-in options") { repo.account.value.fidusoSignInAvailable }
        tab(0)
        awaitText(tr("כניסה לחשבון", "Sign in"), exact = true)
        val signIn = tr("היכנס עם Fiduso", "Sign in with Fiduso")
        press(signIn)
        await("the request") { repo.account.value.fidusoPending }
        val code = repo.account.value.fidusoUserCode
        awaitText("Comparison code: $code")
        // The opened browser url ends with the same user code the app shows for comparison.
        assertTrue(started().dataString!!.endsWith("code=$code"))
        press(tr("אשר", "Approve"))
        // Approving before any browser visit only reports the request as pending.
        awaitText("Approval is still pending in the browser.")
        press(tr("בטל", "Cancel"))
        awaitText("The local sign-in request was cancelled.")
        press(signIn)
        // A request made after cancelling must carry a different code.
        await("a new request") { repo.account.value.fidusoPending && repo.account.value.fidusoUserCode != code }
        // Visiting the opened url on the stub Fiduso service approves the request and returns 200.
        assertEquals(200, server.fiduso.visit(started().dataString!!))
        press(tr("אשר", "Approve"))
        await("the workspace") { state.accountSignedIn && state.workspaceId.isNotBlank() }
        await("the card to go") { !shown(signIn) }
        // After Dana's sessions expire on the server, the next sync shows the expired notice and
        // the Fiduso button returns.
        server.expireSessions("dana@example.com")
        press("Sync (0)")
        awaitText(tr("הכניסה פגה", "Sign-in expired"), exact = true)
        assertTrue(shown(signIn))
    }

    @Test
    fun createsAccountsAndRequestsPasswordResets() {
        connect()
        type(tr("שם", "Name"), "Noa Bar")
        type(tr("דואר", "Email"), "noa@example.com")
        // A 5-character password fails the 15-character minimum, and then the 21-character correct
        // horse battery creates the account.
        for ((password, notice) in listOf("short" to "The password must be at least 15 characters.", "correct horse battery" to "The account was created. Verify your email address")) {
            type(tr("סיסמה", "Password"), password)
            type(tr("אימות סיסמה", "Confirm password"), password)
            press(tr("צור חשבון", "Create account"))
            awaitText(notice)
        }
        assertEquals("Noa Bar", server.users.values.single { it.email == "noa@example.com" }.name)
        type(tr("דואר", "Email"), "noa@", 1)
        press(tr("שלח קישור", "Send reset link"))
        awaitText("Enter a valid email address.")
        type(tr("דואר", "Email"), "noa@example.com", 1)
        press(tr("שלח קישור", "Send reset link"))
        awaitText("If a matching account exists, a reset link was sent to it.")
        // The outbox holds the verification mail and then the reset mail, in that order.
        assertEquals(listOf("Verify your UseTimer email", "Reset your UseTimer password"), synchronized(server) { server.outbox.map { it.getString("subject") } })
    }

    /**
     * Adds a ten-minute finished entry for the signed-in user, starting the given number of hours
     * ago.
     */
    private fun addOnServer(text: String, hoursAgo: Long) = synchronized(server) {
        val start = Instant.now().minus(hoursAgo, ChronoUnit.HOURS)
        server.newEntry(user(), server.workspaces.values.first(), server.uuid(), JSONObject().put("description", text), start, start.plusSeconds(600))
    }

    /**
     * Starts a timer offline so that exactly one change waits in the queue.
     */
    private fun startOffline() {
        offline()
        press(tr("התחל טיימר", "Start timer"))
        awaitText("No connection: working from this device")
        assertEquals(1, state.pending)
    }

    /** Waits for [text] to arrive, then for the run that brought it to release the sync gate (its end is posted to the main looper). */
    private fun awaitEntry(text: String) {
        await(text) { state.entries.any { it.description == text } }
        // inFlight is opened by reflection with isAccessible, and the wait reads it on the shared
        // AutoSync gate.
        val inFlight = SyncGate::class.java.getDeclaredField("inFlight").apply { isAccessible = true }
        await("the sync gate") { inFlight.get(AutoSync.gate) == false }
    }

    @Test
    fun syncsFromEverySurface() {
        signIn()
        startOffline()
        online()
        press("Sync (1)")
        awaitSynced()
        // The timer started offline reaches the server as the one running entry, with an empty
        // description.
        assertTrue(entriesOf().single { it.stop == null }.description.isEmpty())
        addOnServer("Settings sync", 30)
        tab(3)
        press(tr("סנכרן", "Sync"))
        awaitEntry("Settings sync")
        tab(0)
        addOnServer("Pulled", 29)
        // Swipes down on the first vertically scrollable node, and the new server entry must then
        // arrive.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst().performTouchInput { swipeDown() }
        awaitEntry("Pulled")
        // Resets inFlight to false, failures to 0 and lastStart to null on the shared gate, so the
        // resume trigger below starts from a cleared gate.
        SyncGate::class.java.declaredFields.forEach { if (it.name in setOf("inFlight", "lastStart", "failures")) it.apply { isAccessible = true }.set(AutoSync.gate, if (it.name == "inFlight") false else if (it.name == "failures") 0 else null) }
        addOnServer("On resume", 28)
        // Moving the activity back through STARTED to RESUMED triggers a sync that must bring the
        // entry.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        awaitEntry("On resume")
        addOnServer("Periodic", 27)
        // Idling the main looper for 16 minutes lets the periodic sync run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        awaitEntry("Periodic")
        addOnServer("On launch", 26)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // After a further 21 seconds, a newly launched MainActivity must bring the last entry.
        ActivityScenario.launch(MainActivity::class.java).use { awaitEntry("On launch") }
    }

    @Test
    fun syncsInTheBackgroundWithAnExpeditedRetry() {
        signIn()
        startOffline()
        val work = WorkManager.getInstance(compose.activity)
        val driver = WorkManagerTestInitHelper.getTestDriver(compose.activity)!!
        fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get()
        // Meets the constraints and period delay of the periodic timer-sync work so that it runs
        // while still offline.
        unique("timer-sync").single().id.let { driver.setAllConstraintsMet(it); driver.setPeriodDelayMet(it) }
        // The failed offline run enqueues a separate expedited retry, and the change stays
        // pending.
        await("the expedited retry") { unique("timer-sync-expedited-retry").isNotEmpty() }
        assertEquals(1, state.pending)
        online()
        val retry = unique("timer-sync-expedited-retry").single()
        assertEquals(WorkInfo.State.ENQUEUED, retry.state)
        driver.setAllConstraintsMet(retry.id)
        await("the retry") { unique("timer-sync-expedited-retry").single().state == WorkInfo.State.SUCCEEDED }
        awaitSynced()
        // Exactly one running entry exists after the retry.
        assertEquals(1, entriesOf().count { it.stop == null })
    }

    @Test
    fun switchesLanguageAndTheme() {
        awaitText(tr("הגדרות", "Settings"))
        tab(3)
        // Returns the left edge of the first clickable node with the text, which is used to
        // compare tab positions.
        fun left(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().fetchSemanticsNode().boundsInRoot.left
        fun choose(chip: String, settings: String) {
            press(chip)
            // Recreating the activity applies the chosen language before the settings title is
            // checked.
            compose.activityRule.scenario.recreate()
            awaitText(settings, exact = true)
        }
        choose("עברית", "הגדרות")
        // In Hebrew the Timer tab lies right of Reports, and with the device language it lies left
        // of it.
        assertTrue("right to left", left("טיימר") > left("דוחות"))
        choose("לפי המכשיר", "Settings")
        assertTrue("left to right", left("Timer") < left("Reports"))
        // Light status-bar appearance holds in the default theme and is off after Dark theme is
        // switched on.
        val bars = { WindowCompat.getInsetsController(compose.activity.window, compose.activity.window.decorView).isAppearanceLightStatusBars }
        assertTrue(bars())
        press("Dark theme")
        compose.onNode(hasText("Dark theme") and isToggleable()).assertIsOn()
        assertFalse(bars())
    }

    @Test
    fun managesTheCatalog() {
        signIn()
        tab(3)
        val save = tr("שמור", "Save")
        press(tr("הוסף", "Add"))
        press(save)
        awaitText("Enter a name of 1 to 200 characters")
        press(tr("הוסף", "Add"))
        type(tr("שם", "Name"), "Mobile app")
        pick(tr("לקוח", "Client"), "Acme Ltd")
        // Picks the color swatch by its hex label.
        press("#276442")
        press(tr("לחיוב כברירת מחדל", "Billable by default"))
        press(save)
        awaitText("Mobile app", exact = true)
        val item = synchronized(server) { server.items.values.single { it.name == "Mobile app" } }
        assertEquals(listOf(server.items.values.first { it.name == "Acme Ltd" }.id, "#276442", true), listOf(item.clientId, item.color, item.billableDefault))
        // Clicks the third clickable node with the button text, the row of the item added above.
        fun row(button: String) = compose.onAllNodes(hasText(button) and hasClickAction())[2].performSemanticsAction(SemanticsActions.OnClick)
        row(tr("ערוך", "Edit"))
        type(tr("שם", "Name"), "Mobile apps")
        press(save)
        awaitText("Mobile apps", exact = true)
        row(tr("מחק", "Delete"))
        awaitText("Mobile apps · Archived")
        // Delete on an active item archives it.
        assertFalse(item.active)
        row(tr("מחק", "Delete"))
        awaitText("Mobile apps", exact = true)
        // Delete on an archived item restores it and keeps the edited name.
        assertTrue(item.active && item.name == "Mobile apps")
        press(tr("הוסף", "Add"))
        type(tr("שם", "Name"), "Website")
        press(save)
        // Website already exists, so the new item is refused as a duplicate.
        awaitText("An item with the same name or assignment already exists.")
    }

    @Test
    fun hidesTheCatalogFromMembers() {
        signIn("avi@example.com", "Avi Cohen")
        tab(3)
        awaitText("Personal account: Avi Cohen")
        // A member sees the personal account label but no catalog section.
        assertFalse(shown(tr("לקוחות, פרויקטים ותגיות", "Clients, projects and tags")))
    }

    @Test
    fun exportsPendingChangesAndDiscardsABlockedOne() {
        signIn()
        startOffline()
        // A running entry created on the web makes the queued offline start conflict when synced.
        synchronized(server) { server.newEntry(user(), server.workspaces.values.first(), server.uuid(), JSONObject().put("description", "On the web"), Instant.now().minusSeconds(60), null) }
        online()
        press("Sync (1)")
        awaitText("A timer is already running. You can stop it or choose to replace the timer.")
        tab(3)
        press(tr("ייצוא", "Export"))
        val queue = JSONObject(pickDocument(Intent.ACTION_CREATE_DOCUMENT, "pending.json").also { f -> await("the export") { f.length() > 0 } }.readText()).getJSONArray("queue")
        // The exported queue holds the start as its first item, in conflict status.
        assertEquals(listOf("conflict", "timer.start"), queue.getJSONObject(0).let { listOf(it.getString("status"), it.getJSONObject("mutation").getString("operation")) })
        press(tr("מחק", "Discard"))
        press(tr("מחק את השינוי", "Discard the change"))
        await("the discard") { state.pending == 0 && state.conflicts == 0 }
        // After the discard, only the web timer is running.
        assertEquals(listOf("On the web"), entriesOf().filter { it.stop == null }.map { it.description })
    }
}
