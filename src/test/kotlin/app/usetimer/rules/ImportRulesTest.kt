/*
 * Tests ImportRules, which formats an import run's status line and lists its allowed actions. The
 * actions depend on the run's state, its invalid count and its rollback_state. A run without an id
 * gets an empty summary and no actions.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ImportRulesTest {
    private fun run(state: String, extra: String = "") = JSONObject("{'id':'r1','state':'$state'$extra}")

    @Test fun summaryShowsStateAndProgress() {
        val before = I18n.language
        try {
            I18n.language = AppLanguage.EN
            // The summary shows the checkpoint and total as "3 of 10".
            assertEquals("Status: In progress · 3 of 10", ImportRules.summary(run("running", ",'checkpoint':3,'total':10")))
            // An unknown state shows the unavailable label, and missing counts show as 0.
            assertEquals("Status: Import status is unavailable · 0 of 0", ImportRules.summary(run("weird")))
            assertEquals("", ImportRules.summary(JSONObject("{'state':'running','total':4}")))
        } finally { I18n.language = before }
    }

    @Test fun actionsFollowTheRunState() {
        val cases = listOf(
            run("preview") to listOf("apply", "cancel"),
            run("running") to listOf("apply", "pause", "cancel"),
            run("needs_attention", ",'rollback_state':'none'") to listOf("apply", "pause", "cancel"),
            run("paused") to listOf("resume", "cancel"),
            run("completed") to listOf("reconcile"),
            run("cancelled") to emptyList(),
            JSONObject("{'state':'running'}") to emptyList(),
        )
        for ((r, actions) in cases) assertEquals(r.toString(), actions, ImportRules.actions(r))
    }

    @Test fun applyWithheldForInvalidOrRollback() {
        // Any invalid rows withhold apply, and a running rollback withholds it too.
        assertEquals(listOf("pause", "cancel"), ImportRules.actions(run("running", ",'invalid':2")))
        assertEquals(listOf("cancel"), ImportRules.actions(run("preview", ",'rollback_state':'running'")))
    }
}
