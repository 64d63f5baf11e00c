/*
 * Exercises the timer tab against the stub server: start and stop, pause, manual entries, edits,
 * split and merge, totals, delete and restore, dictation, recent suggestions and workspace setup.
 * Each test signs in, drives the compose UI, then checks the server's entry objects from
 * entriesOf. Several tests read those same objects again later, as the app's syncs change them.
 * The item helper maps a catalog name to its server id, and the getters keep the two-language
 * labels in one place. Dates are built in Asia/Jerusalem so that day labels match the app's local
 * date.
 */
package app.usetimer

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TimerTabJobsTest : JobTest() {
    private val zone: ZoneId = ZoneId.of("Asia/Jerusalem")
    private val description get() = tr("תיאור", "Description")
    private val project get() = tr("פרויקט", "Project")
    private val startTimer get() = tr("התחל טיימר", "Start timer")
    private val onServer get() = tr("נשמר בשרת", "Saved on the server")
    /**
     * first throws when no item has the name.
     */
    private fun item(name: String) = server.items.values.first { it.name == name }.id

    @Test
    fun startAndStopTimer() {
        signIn()
        type(description, "Logo sketches")
        choose(project, "Website")
        tap("design")
        tap(tr("לחיוב", "Billable"))
        tap(startTimer)
        awaitText(onServer)
        awaitSynced()
        held {
            tap(tr("עצור טיימר", "Stop timer"))
            awaitText(tr("נשמר במכשיר, ממתין לסנכרון", "Saved on this device, waiting to sync"))
            // While held, the stop is shown as saved locally and the server entry still has no
            // stop.
            assertNull(entriesOf().first().stop)
        }
        awaitSynced()
        val e = entriesOf().first()
        assertEquals(listOf("Logo sketches", item("Website"), listOf(item("design")), true), listOf(e.description, e.projectId, e.tagIds, e.billable))
        assertNotNull(e.stop)
        // Once stopped, the entry's local date appears in the day list.
        awaitText(LocalDate.now(zone).toString())
        assertTrue(!shown(tr("ממתין לסנכרון", "waiting to sync")))
    }

    @Test
    fun pauseAndResume() {
        signIn()
        tap(startTimer)
        awaitText(onServer)
        val e = entriesOf().first()
        val start = e.start
        tap(tr("השהה טיימר", "Pause timer"))
        awaitText(tr("טיימר מושהה", "Timer paused"))
        awaitSynced()
        // pausedAt must be set once the pause has synced.
        val paused = e.pausedAt!!
        tap(tr("המשך טיימר", "Resume timer"))
        awaitText(tr("טיימר פועל", "Timer running"))
        awaitSynced()
        assertNull(e.pausedAt)
        // Resuming moves the start forward by no more than the time from the pause until now, so
        // the time already run is kept.
        assertTrue("the pause moves the start", e.start > start && Duration.between(start, e.start) <= Duration.between(paused, Instant.now()))
        assertEquals(e.start.toString(), state.timer!!.start)
    }

    @Test
    fun addManually() {
        signIn()
        val day = LocalDate.now(zone).minusDays(1)
        tap(tr("הוספה ידנית", "Add manually"))
        type(description, "Invoice prep")
        choose(project, "Internal")
        type(tr("מ- (ISO)", "From (ISO)"), day.atTime(8, 0).atZone(zone).toInstant().toString())
        // From and To are 08:00 and 09:30 local time yesterday, sent as UTC instants, so the entry
        // must last 90 minutes.
        type(tr("עד (ISO)", "To (ISO)"), day.atTime(9, 30).atZone(zone).toInstant().toString())
        tap(tr("הוסף", "Add"))
        await("the entry on the server") { entriesOf().any { it.description == "Invoice prep" } }
        val e = entriesOf().first { it.description == "Invoice prep" }
        assertEquals(item("Internal"), e.projectId)
        assertEquals(Duration.ofMinutes(90), Duration.between(e.start, e.stop))
        awaitText("03:15:00")
    }

    @Test
    fun editEntry() {
        signIn()
        val e = entriesOf().first()
        val start = e.start
        val stopField = tr("סיום (ISO", "Stop (ISO")
        tap("Edit")
        type(description, "Client review call")
        choose(project, "Internal")
        tap(tr("לחיוב", "Billable"))
        // The stop is set 1800 s after the start, a 30-minute entry.
        type(stopField, start.plusSeconds(1800).toString())
        tap(tr("שמור", "Save"))
        await("the edit on the server") { e.description == "Client review call" }
        assertEquals(listOf("Client review call", item("Internal"), false, start.plusSeconds(1800)), listOf(e.description, e.projectId, e.billable, e.stop))
        awaitText("Client review call")
        tap("Edit")
        // A stop an hour before the start is refused, and the server stop stays 1800 s after the
        // start.
        type(stopField, start.minusSeconds(3600).toString())
        tap(tr("שמור", "Save"))
        awaitText(tr("תאריך הסיום חייב להיות מאוחר מההתחלה בשנייה אחת לפחות.", "The end must be at least one second after the start."))
        assertEquals(start.plusSeconds(1800), e.stop)
    }

    @Test
    fun splitAndMerge() {
        signIn()
        val e = entriesOf().first()
        val (start, stop) = e.start to e.stop!!
        tap("Split")
        awaitText(tr("ריק = אמצע", "empty = midpoint"))
        tap(tr("אישור", "OK"))
        // Splitting adds one entry, so two entries become three.
        await("the split") { entriesOf().size == 3 && !state.busy }
        // For example, a 105-minute entry from 10:00 splits at 10:52:30, which matches the
        // 00:52:30 shown below.
        val middle = start.plus(Duration.between(start, stop).dividedBy(2))
        assertEquals(middle, e.stop)
        awaitText("00:52:30")
        // entriesOf lists the new second half first.
        val second = entriesOf().first()
        assertEquals(middle to stop, second.start to second.stop)
        tap("Merge")
        // Turns on the first unselected Client review row, so that two rows are selected for the
        // merge.
        all(hasText("Client review ·", substring = true) and isToggleable() and isOff()).onFirst().performClick()
        compose.onAllNodes(hasText("Client review ·", substring = true) and isOn()).fetchSemanticsNodes().size.let { assertEquals(2, it) }
        tap(tr("מזג בשרת", "Merge on server"))
        await("the merge") { e.deletedAt != null && !state.busy }
        assertEquals(start to stop, second.start to second.stop)
        // The merge widens the later half back to the original span and deletes the first, with
        // mergedInto pointing at the kept entry.
        assertEquals(second.id, e.mergedInto)
        awaitText("01:45:00")
    }

    @Test
    fun totalsAndDays() {
        signIn()
        // Reads the text that follows the label in the screen's text list.
        fun total(label: String) = texts().let { it[it.indexOf(label) + 1] }
        val todayLabel = tr("הזמן המקומי שלי היום", "My local time today")
        val weekLabel = tr("הזמן המקומי שלי השבוע", "My local time this week")
        val (today, week) = total(todayLabel) to total(weekLabel)
        val now = Instant.now().truncatedTo(SECONDS)
        // a is 40 minutes ago but not before local midnight, so both entries fall on today, and a
        // to now is cut into thirds.
        val a = maxOf(now.minusSeconds(2400), LocalDate.now(zone).atStartOfDay(zone).toInstant())
        val third = Duration.between(a, now).dividedBy(3)
        val b = a.plus(third).truncatedTo(SECONDS)
        val c = b.plus(third).truncatedTo(SECONDS)
        synchronized(server) {
            val ws = server.workspaces.values.first()
            server.newEntry(user(), ws, server.uuid(), JSONObject().put("description", "Standup"), a, b)
            // Standup covers a to b, and Draft runs from b but is paused at c, so the totals grow
            // by a to c. With a 40 minutes back, each third is 800 s and the total grows by 1600
            // s.
            server.newEntry(user(), ws, server.uuid(), JSONObject().put("description", "Draft"), b, null).pausedAt = c
        }
        tap(tr("סנכרון (0)", "Sync (0)"))
        awaitText(tr("טיימר מושהה", "Timer paused"))
        val added = Duration.between(a, c).seconds
        // Parses h:m:s into seconds, adds the new time and formats the result; for example,
        // 01:00:00 plus 1600 gives 3600 + 1600 = 5200 s.
        fun plus(text: String) = TimerRules.format(text.split(':').map(String::toLong).let { (h, m, s) -> h * 3600 + m * 60 + s } + added)
        await("the totals") { total(todayLabel) == plus(today) && total(weekLabel) == plus(week) }
        // The text after today's date must equal only the added time.
        assertEquals(TimerRules.format(added), texts().let { it[it.indexOf(LocalDate.now(zone).toString()) + 1] })
        // The third text after the last Draft is its own duration, b to c.
        assertEquals(TimerRules.format(Duration.between(b, c).seconds), texts().let { it[it.lastIndexOf("Draft") + 3] })
    }

    @Test
    fun deleteAndRestore() {
        signIn()
        val e = entriesOf().first()
        tap(tr("מחק", "Delete"))
        awaitText(tr("למחוק את הרשומה?", "Delete this entry?"))
        tap(tr("מחק", "Delete"))
        await("the delete") { e.deletedAt != null && !state.busy }
        awaitText(tr("רשומות שנמחקו", "Deleted entries"))
        tap(tr("שחזר", "Restore"))
        await("the restore") { e.deletedAt == null && !state.busy && !shown(tr("רשומות שנמחקו", "Deleted entries")) }
    }

    @Test
    fun dictateDescription() {
        signIn()
        val shadow = shadowOf(compose.activity)
        // Checks that the next started activity is a speech request in the current language, then
        // returns the given text as its result.
        fun answer(text: String) = shadow.nextStartedActivityForResult.let {
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, it.intent.action)
            assertEquals(tr("he-IL", "en-US"), it.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            shadow.receiveResult(it.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
        }
        tap(tr("הכתבת תיאור", "Dictate description"))
        tap("🎤")
        answer("Design review")
        await("the transcript") { compose.onAllNodes(hasText("Design review")).fetchSemanticsNodes().isNotEmpty() && !state.busy }
        val launch = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent("app.usetimer.DICTATE"))
        compose.activity.intent = launch // ActivityScenario never closes an activity whose intent changed
        awaitText(tr("הדיבור מועבר לשירות זיהוי הדיבור", "Your speech goes to the device's speech recognition"))
        tap("🎤")
        // Changing the description while recognition is pending means the transcript is held for
        // review instead of being applied.
        type(description, "Changed meanwhile")
        answer("Logo ideas")
        awaitText(tr("תמלול לבדיקה", "Transcript to review"))
        awaitText(tr("ההקשר השתנה מאז תחילת ההכתבה; התמלול לא הוחל", "The context changed since dictation started; the transcript was not applied"))
        tap("×")
        // After ×, the review panel closes and Logo ideas is shown.
        await("the reviewed transcript") { compose.onAllNodes(hasText("Logo ideas")).fetchSemanticsNodes().isNotEmpty() && !shown(tr("תמלול לבדיקה", "Transcript to review")) }
    }

    @Test
    fun recentSuggestion() {
        signIn()
        type(description, "cli")
        tap("Client review")
        // Picking the recent entry fills in the Website project and selects exactly one meeting
        // tag.
        awaitText("$project: Website")
        compose.onAllNodes(hasText("meeting") and isSelected()).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        tap(startTimer)
        awaitText(onServer)
        val e = entriesOf().first()
        assertEquals(listOf("Client review", item("Website"), listOf(item("meeting")), true), listOf(e.description, e.projectId, e.tagIds, e.billable))
    }

    @Test
    fun firstWorkspaceAndSwitch() {
        signIn("noa@example.com", "Noa Bar", workspace = false)
        awaitText(tr("סביבת עבודה ראשונה", "First workspace"))
        val name = tr("שם סביבת העבודה", "Workspace name")
        type(name, " ")
        // A blank name shows the same text as nameProblem for an empty string and keeps Create
        // disabled.
        awaitText(FirstWorkspace.nameProblem("")!!)
        compose.onNode(hasText(tr("צור סביבת עבודה", "Create workspace")) and hasClickAction()).assertIsNotEnabled()
        type(name, "Noa Studio")
        tap(tr("צור סביבת עבודה", "Create workspace"))
        val workspace = tr("סביבת עבודה", "Workspace")
        awaitText("$workspace: Noa Studio")
        val created = server.workspaces.values.first { it.name == "Noa Studio" }
        assertEquals("owner", created.roles[user("noa@example.com").id])
        val studio = server.workspaces.values.first { it.name == "Studio" }
        // Making Noa a member of Studio on the server gives a second workspace after the sync.
        synchronized(server) { studio.roles[user("noa@example.com").id] = "member" }
        tap(tr("סנכרון (0)", "Sync (0)"))
        await("both workspaces") { state.workspaces.size == 2 && !state.busy }
        choose(workspace, "Studio")
        await("Studio") { state.workspaceId == studio.id && !state.busy }
        awaitText("$workspace: Studio")
        assertTrue(state.projects.any { it.name == "Website" })
        choose(project, "Website")
        tap("design")
        choose(workspace, "Noa Studio")
        await("Noa Studio") { state.workspaceId == created.id && !state.busy }
        tap(startTimer)
        awaitText(onServer)
        val e = entriesOf("noa@example.com").first()
        // The project and tag chosen in Studio do not carry over, so the timer in Noa Studio
        // starts with no project and no tags.
        assertEquals(listOf(created.id, null, emptyList<String>()), listOf(e.workspaceId, e.projectId, e.tagIds))
    }
}
