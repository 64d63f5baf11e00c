/*
 * Replays one queued mutation onto the locally cached JSON of an entry so the UI can show the
 * outcome before sync. apply changes and returns current for most operations, and builds a fresh
 * object for creations. It returns null when an operation on an existing record finds no current
 * record. On stop, an existing paused_at becomes stop_at, so time after the pause is not counted.
 */
package app.usetimer

import java.time.Duration
import java.time.Instant

import org.json.JSONException
import org.json.JSONObject

object QueueProjection {
    @Throws(JSONException::class)
    fun apply(current: JSONObject?, m: JSONObject, now: Instant): JSONObject? {
        val payload = m.optJSONObject("payload") ?: JSONObject()
        // A missing base_version reads as 0, which gives version 1.
        val nextVersion = m.optLong("base_version") + 1
        fun set(field: String, value: Any) = current?.put(field, value)?.put("version", nextVersion)
        // Unrecognised operations leave current untouched.
        return when (m.getString("operation")) {
            "entry.create", "timer.start" -> JSONObject(payload.toString())
                .put("id", m.getString("entity_id"))
                .put("workspace_id", m.getString("workspace_id"))
                .put("version", 1)
                .put("deleted_at", JSONObject.NULL)
                .also { if (!it.has("stop_at")) it.put("stop_at", JSONObject.NULL) }
            "entry.update" -> current?.also { target ->
                val keys = payload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    target.put(key, payload.get(key))
                }
                target.put("version", nextVersion)
            }
            "entry.delete" -> set("deleted_at", now.toString())
            "entry.restore" -> set("deleted_at", JSONObject.NULL)
            "timer.pause" -> current?.let { set("paused_at", payload.getString("pause_at")) }
            "timer.resume" -> current?.let { target ->
                val paused = Instant.parse(target.getString("paused_at"))
                val resume = Instant.parse(payload.getString("resume_at"))
                // Fails with IllegalArgumentException, which callers must handle separately from
                // JSONException.
                require(!resume.isBefore(paused)) {
                    tr("זמן החידוש מוקדם מזמן ההשהיה", "The resume time is earlier than the pause time")
                }
                // Shifts start forward by the paused span. Start 10:00, paused 10:30 and resume
                // 10:45 give start 10:15, so elapsed time excludes the pause.
                target.put("start_at", Instant.parse(target.getString("start_at")).plus(Duration.between(paused, resume)).toString())
                target.put("paused_at", JSONObject.NULL)
                target.put("version", nextVersion)
            }
            "timer.stop" -> current?.let { target ->
                target.put("stop_at", target.optString("paused_at").takeIf { it.isNotBlank() && it != "null" } ?: payload.getString("stop_at"))
                    .put("paused_at", JSONObject.NULL)
                    .put("version", nextVersion)
            }
            else -> current
        }
    }
}
