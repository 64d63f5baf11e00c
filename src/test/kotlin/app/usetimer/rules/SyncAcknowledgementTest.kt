/*
 * SyncAcknowledgement.apply takes the stored state, the mutation that was sent and the server's
 * result for it. It returns a new state and also passes that state to the save callback. Before
 * changing anything, it checks that the result answers the queue head exactly. An accepted result
 * leaves the queue and writes the canonical entity into the snapshot. A conflict or rejection
 * stays at the head with the result attached, and a running canonical entry becomes the timer.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncAcknowledgementTest {
    private val open = JSONObject.NULL
    /**
     * A pending entry.update that changes the entity's description to "new".
     */
    private fun head(id: String, entity: String = "e1", ws: String = "w1") =
        JSONObject("{'status':'pending','mutation':{'mutation_id':'$id','operation':'entry.update','entity_id':'$entity','workspace_id':'$ws','payload':{'description':'new'}}}")
    /**
     * State for user u1 in workspace w1, whose snapshot holds e1 ("old") and e9.
     */
    private fun root(vararg queue: JSONObject, timer: Any = open) =
        JSONObject("{'me':{'id':'u1'},'workspace':'w1','snapshot':{'time_entries':[{'id':'e1','description':'old'},{'id':'e9'}]}}")
            .put("queue", JSONArray(queue.toList())).put("timer", timer)
    /**
     * The server's copy of the entity. The default stop_at marks it stopped, and JSONObject.NULL
     * marks it running.
     */
    private fun canonical(id: String = "e1", ws: String = "w1", user: String = "u1", stop: Any = "2024-05-01T11:00:00Z") =
        JSONObject().put("id", id).put("workspace_id", ws).put("user_id", user).put("stop_at", stop).put("deleted_at", open).put("description", "new")
    private fun result(status: String, canonical: JSONObject? = canonical(), id: String = "m1") =
        JSONObject().put("mutation_id", id).put("status", status).apply { canonical?.let { put("canonical", it) } }
    private fun ack(root: JSONObject, result: JSONObject, sent: JSONObject = head("m1"), save: (JSONObject) -> Unit = {}) = SyncAcknowledgement.apply(root, sent, result, save)
    private fun entries(o: JSONObject) = o.getJSONObject("snapshot").getJSONArray("time_entries")
    private fun first(o: JSONObject) = entries(o).getJSONObject(0).getString("description")
    private fun queue(o: JSONObject) = o.getJSONArray("queue")

    @Test fun acceptedLeavesTheQueue() {
        val r = root(head("m1"), head("m2", "e2"))
        var saved: JSONObject? = null
        val next = ack(r, result("accepted")) { saved = it }
        // The returned state is the same object given to save.
        assertSame(next, saved)
        assertEquals("m2", queue(next).getJSONObject(0).getJSONObject("mutation").getString("mutation_id"))
        assertEquals(1, queue(next).length()); assertEquals(2, entries(next).length()); assertEquals("new", first(next))
        assertTrue(next.isNull("timer"))
        // The input state is left unchanged.
        assertEquals(2, queue(r).length()); assertEquals("old", first(r))
    }

    @Test fun acceptedRunningEntryIsTheTimer() {
        val next = ack(root(head("m1", "e5")), result("accepted", canonical("e5", stop = open)), head("m1", "e5"))
        // An entity missing from the snapshot is appended.
        assertEquals(3, entries(next).length())
        assertEquals("e5", next.getJSONObject("timer").getString("id"))
    }

    @Test fun conflictStaysAtTheHead() {
        val next = ack(root(head("m1"), timer = JSONObject().put("id", "e1")), result("conflict", canonical(stop = open)))
        val kept = queue(next).getJSONObject(0)
        assertEquals(listOf("conflict", "conflict", "m1"), listOf(kept.getString("status"), kept.getJSONObject("result").getString("status"),
            kept.getJSONObject("mutation").getString("mutation_id")))
        // The old timer pointed at e1 and is cleared, although the canonical copy is still
        // running.
        assertTrue(next.isNull("timer"))
        val rejected = ack(root(head("m1")), result("rejected", null))
        assertEquals("rejected", queue(rejected).getJSONObject(0).getString("status")); assertEquals("old", first(rejected))
    }

    @Test fun otherWorkspaceUpdatesTimerOnly() {
        val next = ack(root(head("m1", "e1", "w2")), result("accepted", canonical(ws = "w2", stop = open)), head("m1", "e1", "w2"))
        // A mutation from another workspace leaves this snapshot alone but still sets the running
        // timer.
        assertEquals("old", first(next))
        assertEquals("w2", next.getJSONObject("timer").getString("workspace_id"))
    }

    @Test fun misfitAnswersAreRefused() {
        val changed = head("m1").also { it.getJSONObject("mutation").getJSONObject("payload").put("description", "newer") }
        // Each pair breaks one match: a changed payload, an empty queue, another mutation id, an
        // unknown status, another user, another entity, a workspace other than the mutation's, and
        // an accepted result without canonical.
        val cases = listOf(root(changed) to result("accepted"), root() to result("accepted"), root(head("m1")) to result("accepted", id = "m2"),
            root(head("m1")) to result("done"), root(head("m1")) to result("accepted", canonical(user = "u2")),
            root(head("m1")) to result("conflict", canonical(id = "e2")), root(head("m1")) to result("accepted", canonical(ws = "w2")),
            root(head("m1")) to result("accepted", null))
        for ((i, case) in cases.withIndex()) {
            var saved = false
            // save must not run when the answer is refused.
            assertTrue("case $i", runCatching { ack(case.first, case.second) { saved = true } }.exceptionOrNull() is IllegalArgumentException && !saved)
        }
    }
}
