/*
 * Tests BlockedQueue.discard. It removes a blocked head mutation together with every queued change
 * to the same entity. It appends a record of what it removed to recovery_history and saves the
 * result through the callback. Refusals throw IllegalArgumentException without saving.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BlockedQueueTest {
    private fun item(id: String?, entity: String, status: String) =
        JSONObject().put("status", status).put("mutation", JSONObject().put("entity_id", entity).apply { id?.let { put("mutation_id", it) } })
    private fun state(vararg items: JSONObject) = JSONObject().put("queue", JSONArray(items.toList()))
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getJSONObject("mutation").getString("mutation_id") }

    @Test fun discardDropsTheEntityChangesIntoHistory() {
        // m3 targets the same entity as m1, so it goes too, while m2 on another entity stays.
        val current = state(item("m1", "e1", "conflict"), item("m2", "e2", "pending"), item("m3", "e1", "pending"))
            .put("recovery_history", JSONArray().put(JSONObject().put("kind", "earlier")))
        var saved: JSONObject? = null
        val out = BlockedQueue.discard(current, "m1", "2024-05-01T12:00:00Z") { saved = it }
        assertSame(out, saved)
        assertEquals(listOf("m2"), ids(out.getJSONArray("queue")))
        val history = out.getJSONArray("recovery_history")
        assertEquals(2, history.length())
        val record = history.getJSONObject(1)
        assertEquals(listOf("discard_blocked", "2024-05-01T12:00:00Z", "m1"), listOf("kind", "at", "mutation_id").map(record::getString))
        // originals keeps the removed items in their queue order.
        assertEquals(listOf("m1", "m3"), ids(record.getJSONArray("originals")))
        // The input queue is not modified; discard works on a copy.
        assertEquals(3, current.getJSONArray("queue").length())
    }

    @Test fun onlyTheBlockedHeadIsDiscarded() {
        // Each case is refused: a pending head, an id that differs from the head's, a head without
        // mutation_id given an empty id, and an empty queue.
        val cases = listOf(
            state(item("m1", "e1", "pending")) to "m1", state(item("m1", "e1", "rejected")) to "m2",
            state(item(null, "e1", "conflict")) to "", state() to "m1",
        )
        for ((current, id) in cases) {
            var saved = false
            assertTrue(runCatching { BlockedQueue.discard(current, id, "now") { saved = true } }.exceptionOrNull() is IllegalArgumentException)
            assertFalse(saved)
        }
    }
}
