/*
 * Tests QueueProjection.apply, which projects one queued mutation onto the local copy of an entity
 * at a fixed now. Create operations build the entity from the payload at version 1. Other
 * operations need an existing entity and return null without one; they set the version to
 * base_version plus one, or to 1 when there is no base. Timer operations move start, pause and
 * stop times, and an unknown operation returns the entity unchanged.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QueueProjectionTest {
    private val d = "2024-05-01T"
    private val now = Instant.parse("${d}12:00:00Z")
    /**
     * Builds a mutation for entity e1 in workspace w1, with base_version 3 unless base is null.
     */
    private fun m(op: String, payload: String = "{}", base: Long? = 3) =
        JSONObject("{'operation':'$op','entity_id':'e1','workspace_id':'w1','payload':$payload}").also { if (base != null) it.put("base_version", base) }
    /**
     * A running entry at version 3 that started at 10:00, paused at the given time or not paused.
     */
    private fun entry(paused: String? = null) = JSONObject("{'id':'e1','description':'old','start_at':'${d}10:00:00Z','stop_at':null,'version':3}")
        .put("paused_at", paused ?: JSONObject.NULL)
    private fun apply(current: JSONObject?, mutation: JSONObject) = QueueProjection.apply(current, mutation, now)

    @Test fun createBuildsTheEntityFromThePayload() {
        // The payload's version 9 is ignored, and a created entity starts at version 1.
        val made = apply(null, m("timer.start", "{'description':'New','start_at':'${d}09:00:00Z','version':9}"))!!
        assertEquals(listOf("e1", "w1", "New"), listOf("id", "workspace_id", "description").map(made::getString))
        assertEquals(1L, made.getLong("version"))
        // stop_at and deleted_at are present as JSON null, not missing.
        assertTrue(made.has("stop_at") && made.isNull("stop_at") && made.has("deleted_at") && made.isNull("deleted_at"))
        assertEquals("${d}09:30:00Z", apply(null, m("entry.create", "{'stop_at':'${d}09:30:00Z'}"))!!.getString("stop_at"))
    }

    @Test fun updateComputesVersion() {
        val out = apply(entry(), m("entry.update", "{'description':'new','version':99}"))!!
        assertEquals("new", out.getString("description"))
        // Base 3 gives version 4, and the payload's version 99 is ignored.
        assertEquals(4L, out.getLong("version"))
        assertEquals(1L, apply(entry(), m("entry.update", base = null))!!.getLong("version"))
        assertNull(apply(null, m("entry.update", "{'description':'x'}")))
    }

    @Test fun deleteAndRestoreMarkTheEntry() {
        val deleted = apply(entry(), m("entry.delete"))!!
        // A delete stamps deleted_at with the now passed to apply.
        assertEquals(now.toString(), deleted.getString("deleted_at"))
        assertEquals(4L, deleted.getLong("version"))
        val restored = apply(deleted, m("entry.restore", base = 4))!!
        assertTrue(restored.isNull("deleted_at")); assertEquals(5L, restored.getLong("version"))
        assertNull(apply(null, m("entry.delete")))
    }

    @Test fun resumeShiftsTheStart() {
        val paused = apply(entry(), m("timer.pause", "{'pause_at':'${d}10:30:00Z'}"))!!
        assertEquals("${d}10:30:00Z", paused.getString("paused_at"))
        // Paused at 10:30 and resumed at 10:45 is 15 minutes, so the start moves from 10:00 to
        // 10:15.
        val resumed = apply(paused, m("timer.resume", "{'resume_at':'${d}10:45:00Z'}", 4))!!
        assertEquals("${d}10:15:00Z", resumed.getString("start_at"))
        assertTrue(resumed.isNull("paused_at")); assertEquals(5L, resumed.getLong("version"))
    }

    @Test(expected = IllegalArgumentException::class) fun resumeBeforeThePauseIsRefused() {
        // A resume one second before the recorded pause throws.
        apply(entry("${d}10:30:00Z"), m("timer.resume", "{'resume_at':'${d}10:29:59Z'}"))
    }

    @Test fun stopEndsAtThePauseIfPaused() {
        val stop = "{'stop_at':'${d}11:00:00Z'}"
        // Stopping at 11:00 a timer paused at 10:30 ends it at 10:30 and clears the pause.
        val fromPause = apply(entry("${d}10:30:00Z"), m("timer.stop", stop))!!
        assertEquals("${d}10:30:00Z", fromPause.getString("stop_at")); assertTrue(fromPause.isNull("paused_at"))
        val running = apply(entry(), m("timer.stop", stop))!!
        assertEquals("${d}11:00:00Z", running.getString("stop_at")); assertEquals(4L, running.getLong("version"))
    }

    @Test fun unknownOperationLeavesTheEntityAsIs() {
        val before = entry().toString()
        assertEquals(before, apply(entry(), m("project.create", "{'name':'x'}"))!!.toString())
    }
}
