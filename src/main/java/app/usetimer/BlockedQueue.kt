package app.usetimer

import org.json.JSONArray
import org.json.JSONObject

/** Pure queue operations, kept JSONObject-in/out and Context-free. */
object BlockedQueue {
    /**
     * Discard the blocked change at the head of the queue and everything
     * queued for the same entity, recording the recovery in the queue state.
     * A pending head is never discarded.
     */
    fun discard(
        current: JSONObject,
        mutationId: String,
        at: String,
        save: (JSONObject) -> Unit
    ): JSONObject {
        val queue = current.optJSONArray("queue") ?: JSONArray()
        val first = queue.optJSONObject(0)
        val firstMutation = first?.optJSONObject("mutation")
        // Throws with a localised message, and nothing is saved. An empty queue, a mismatched id
        // or a pending head all fail here.
        require(
            mutationId.isNotEmpty() &&
                firstMutation?.optString("mutation_id") == mutationId &&
                first?.optString("status") != "pending"
        ) {
            tr(
                "אפשר לבטל רק את השינוי החסום שבראש התור; התור נשמר",
                "Only the blocked change at the head of the queue can be discarded; the queue was kept"
            )
        }
        // The require above ensures the head mutation exists.
        val target = firstMutation!!.opt("entity_id")
        val kept = JSONArray()
        val originals = JSONArray()
        for (index in 0 until queue.length()) {
            val entry = queue.getJSONObject(index)
            // Compared with ==, so "5" and 5 are different entities. A head without entity_id
            // removes every entry that lacks one.
            if (entry.optJSONObject("mutation")?.opt("entity_id") == target) {
                originals.put(entry)
            } else {
                kept.put(entry)
            }
        }
        // The string round trip makes a deep copy, so current is never modified.
        val updated = JSONObject(current.toString())
        // Removed entries stay recoverable under originals in the appended history record.
        val history = updated.optJSONArray("recovery_history") ?: JSONArray()
        history.put(
            JSONObject()
                .put("kind", "discard_blocked")
                .put("at", at)
                .put("mutation_id", mutationId)
                .put("originals", originals)
        )
        updated.put("queue", kept).put("recovery_history", history)
        save(updated)
        return updated
    }
}
