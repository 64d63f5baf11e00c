/*
 * Drives the compose UI to check the search palette and the sync status line. The palette test
 * types into the Search field, waits for the dialog's result list to change, and taps a result to
 * reach the report screen. The status test signs in and goes offline, then tries a split and
 * starts a timer. It then goes back online and checks that the queued start reaches the server
 * while an indeterminate progress bar shows and the sync button is disabled.
 */
package app.usetimer

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PaletteStatusJobsTest : JobTest() {
    @Test
    fun paletteJumpsToScreen() {
        tap(tr("חיפוש", "Search"))
        // A query of zzz must produce the empty-result text before the real query is tried.
        type(tr("חיפוש", "Search"), "zzz")
        awaitText(tr("לא נמצא מסך מתאים", "No matching screen"))
        type(tr("חיפוש", "Search"), "rep")
        // The match only counts nodes inside a dialog, so the first destination's label elsewhere
        // on screen does not keep the wait going.
        await("one match") { compose.onAllNodes(hasAnyAncestor(isDialog()) and hasText(ClientDestinations[0].label)).fetchSemanticsNodes().isEmpty() }
        tap(ClientDestinations[1].label)
        awaitText(tr("מסנני הדוח", "Report filters"))
        // Picking a result closes the palette, so no dialog node may remain.
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun statusBusyAndOfflineWork() {
        signIn()
        val noConnection = AccountForms.genericMessage(0)
        val e = entriesOf().first()
        val stop = e.stop
        offline()
        tap("Split")
        tap(tr("אישור", "OK"))
        awaitText(noConnection)
        // The split fails offline with the generic connection message, and the server entry keeps
        // its old stop.
        assertEquals(stop, e.stop)
        tap(tr("התחל טיימר", "Start timer"))
        awaitText(tr("נשמר במכשיר · ממתין לסנכרון", "Saved on this device · awaiting sync"))
        // The start is kept on the device, the automatic sync then fails, and the server still
        // shows no running timer for the user.
        await("the failed sync") { !state.busy && shown(noConnection) }
        assertNull(synchronized(server) { server.runningOf(user().id) })
        online()
        held {
            tap(tr("סנכרון (1)", "Sync (1)"))
            await("the busy indicator") { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty() }
            // While held, exactly one disabled Sync (1) node must exist.
            compose.onAllNodes(hasText(tr("סנכרון (1)", "Sync (1)")) and isNotEnabled()).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        }
        awaitText(tr("הכול מסונכרן", "Everything is synced"))
        awaitText(tr("נשמר בשרת", "Saved on the server"))
        assertTrue(compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty())
        // After the sync, the server's running timer has the same id as the local timer.
        assertEquals(state.timer!!.id, synchronized(server) { server.runningOf(user().id) }!!.id)
    }
}
