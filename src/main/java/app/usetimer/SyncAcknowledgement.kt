/*
 * Checks a server acknowledgement against the first queued mutation and, only when every check
 * passes, builds a new state with that head removed or marked, the returned entry stored in the
 * snapshot, and the timer updated. The new state is then handed to save. apply edits a copy, so
 * root is left as it was. A failed require throws IllegalArgumentException before save is called,
 * which keeps the stored queue unchanged.
 */
package app.usetimer

import org.json.JSONArray
import org.json.JSONObject

object SyncAcknowledgement {
    // Structural comparison of JSON values: same keys / same length, and recursively equal members.
    private fun equivalent(a: Any?, b: Any?): Boolean {
        if (a is JSONObject && b is JSONObject) {
            val ak = a.keys().asSequence().toSet(); val bk = b.keys().asSequence().toSet()
            return ak == bk && ak.all { equivalent(a.opt(it), b.opt(it)) }
        }
        if (a is JSONArray && b is JSONArray)
            return a.length() == b.length() && (0 until a.length()).all { i -> equivalent(a.opt(i), b.opt(i)) }
        // Everything else falls to ==, so numbers boxed as different types, such as Int 1 and Long
        // 1, compare unequal.
        return a == b
    }

    // Applies the server's answer for the head of the queue and returns the updated state after saving it.
    fun apply(root: JSONObject, sent: JSONObject, result: JSONObject, save: (JSONObject) -> Unit): JSONObject {
        val queue = root.getJSONArray("queue")
        // The queue head must still match what was sent, so the answer is never applied to a
        // different item.
        require(queue.length() > 0 && equivalent(queue.getJSONObject(0), sent)) {
            tr("ראש התור השתנה; האישור לא הוחל", "The head of the queue changed; the acknowledgement was not applied")
        }
        val mutation = sent.getJSONObject("mutation")
        require(result.optString("mutation_id") == mutation.getString("mutation_id")) {
            tr("מזהה האישור לא תואם; התור נשמר", "The acknowledgement id does not match; the queue was kept")
        }
        val status = result.optString("status")
        require(status in setOf("accepted", "conflict", "rejected")) {
            tr("סטטוס אישור לא מוכר; התור נשמר", "Unknown acknowledgement status; the queue was kept")
        }
        val canonical = result.optJSONObject("canonical")
        // When present, the server entry must carry the mutation's entity id and workspace id, and
        // root's "me" id as its user id.
        require(canonical == null ||
            (canonical.optString("id") == mutation.getString("entity_id") &&
                canonical.optString("workspace_id") == mutation.getString("workspace_id") &&
                canonical.optString("user_id") == root.getJSONObject("me").getString("id"))) {
            tr("הרשומה בשרת שייכת להיקף אחר; התור נשמר", "The server entry belongs to another scope; the queue was kept")
        }
        require(status != "accepted" || canonical != null) {
            tr("התוצאה שאושרה חסרה רשומה בשרת; התור נשמר", "The accepted result has no server entry; the queue was kept")
        }

        // Reparsing the text gives an independent copy, so the edits below never touch root.
        val next = JSONObject(root.toString())
        val reconciled = JSONArray()
        // An accepted mutation is dropped. A conflict or rejection stays at the head, tagged with
        // its status and a copy of the result.
        if (status != "accepted") {
            reconciled.put(JSONObject(sent.toString()).put("status", status).put("result", JSONObject(result.toString())))
        }
        for (i in 1 until queue.length()) reconciled.put(JSONObject(queue.getJSONObject(i).toString()))
        next.put("queue", reconciled)

        if (canonical != null) {
            // The snapshot changes only for entries in root's current workspace, while the timer
            // check below runs for any workspace.
            if (canonical.optString("workspace_id") == root.optString("workspace")) {
                val snapshot = next.optJSONObject("snapshot") ?: JSONObject().also { next.put("snapshot", it) }
                val entries = snapshot.optJSONArray("time_entries") ?: JSONArray().also { snapshot.put("time_entries", it) }
                var replaced = false
                for (i in 0 until entries.length()) {
                    if (entries.getJSONObject(i).optString("id") == canonical.getString("id")) {
                        entries.put(i, JSONObject(canonical.toString())); replaced = true; break
                    }
                }
                // The first entry with the same id is replaced; with no match, the entry is
                // appended.
                if (!replaced) entries.put(JSONObject(canonical.toString()))
            }
            val currentTimer = next.optJSONObject("timer")
            // An accepted entry with null stop_at and deleted_at becomes the timer. Otherwise a
            // timer with that id is set to JSON null.
            if (status == "accepted" && canonical.isNull("stop_at") && canonical.isNull("deleted_at")) {
                next.put("timer", JSONObject(canonical.toString()))
            } else if (currentTimer?.optString("id") == canonical.getString("id")) {
                next.put("timer", JSONObject.NULL)
            }
        }
        // save runs only after every check has passed.
        save(next)
        return next
    }
}
