/*
 * Turns a calendar-import run JSON object into a localized status line and the action codes the UI
 * may offer, keeping no state. Both functions return empty output when the run lacks a non-blank
 * id. Actions depend only on the state string, the invalid count and rollback_state.
 */
package app.usetimer

import org.json.JSONObject

/** Calendar-import pure rules. */

object ImportRules {

    /**
     * Any state outside the six known values, including a missing one, maps to the unavailable
     * label.
     */
    fun stateText(state: String): String = when (state) {
        "preview" -> tr("תצוגה מקדימה", "Preview")
        "running" -> tr("בתהליך", "In progress")
        "paused" -> tr("מושהה", "Paused")
        "needs_attention" -> tr("נדרשת בדיקה באתר", "Needs review on the web")
        "completed" -> tr("הושלם", "Completed")
        "cancelled" -> tr("בוטל", "Cancelled")
        else -> tr("מצב הייבוא אינו זמין", "Import status is unavailable")
    }

    fun summary(run: JSONObject): String {
        if (run.optString("id").isBlank()) return ""
        val state = run.optString("state")
        val he = "מצב: ${stateText(state)} · ${run.optInt("checkpoint")} מתוך ${run.optInt("total")}"
        val en = "Status: ${stateText(state)} · ${run.optInt("checkpoint")} of ${run.optInt("total")}"
        return tr(he, en)
    }

    /**
     * The action codes offered for a run's state. Apply is withheld while any row
     * is invalid or a rollback is in progress.
     */
    fun actions(run: JSONObject): List<String> {
        if (run.optString("id").isBlank()) return emptyList()
        val state = run.optString("state")
        // A rollback counts as in progress when the key exists with any value other than none; an
        // absent key does not block apply.
        val rolling = run.has("rollback_state") && run.optString("rollback_state") != "none"
        val blockedByInvalid = run.optInt("invalid") != 0
        val actions = mutableListOf<String>()
        if (state in setOf("preview", "running", "needs_attention") &&
            !blockedByInvalid && !rolling
        ) actions.add("apply")
        if (state == "running" || state == "needs_attention") actions.add("pause")
        if (state == "paused") actions.add("resume")
        if (state in setOf("preview", "running", "needs_attention", "paused")) actions.add("cancel")
        if (state == "completed") actions.add("reconcile")
        return actions
    }
}
