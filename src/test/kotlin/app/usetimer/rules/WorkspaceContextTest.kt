/*
 * WorkspaceContext.candidate picks the workspace to use and builds the next stored state. It draws
 * on the current state, the signed-in user, the workspace list and two loaders, one for the
 * snapshot and one for the timer. It takes the requested workspace first, then the stored one if
 * still listed, then the first valid one. Every loaded snapshot, entry and timer must belong to
 * that user and workspace, or it throws. With no workspaces, only a signed-in state with an empty
 * queue is accepted.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorkspaceContextTest {
    private val me = JSONObject("{'id':'u1'}")
    private fun list(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it) })
    private fun snap(ws: String, user: String = "u1", entryUser: String = user) = JSONObject().put("user_id", user).put("workspace_id", ws)
        .put("time_entries", JSONArray().put(JSONObject().put("id", "e1").put("user_id", entryUser).put("workspace_id", ws)))
    private fun timerReply(user: String = "u1", timer: Any = JSONObject.NULL) = JSONObject().put("user_id", user).put("timer", timer)
    /**
     * Runs candidate with defaults: user u1, workspaces w1 and w2, and loaders that return
     * matching data.
     */
    private fun pick(current: String, target: String?, workspaces: JSONArray = list("w1", "w2"), me: JSONObject = this.me,
        snapshot: (String) -> JSONObject = { snap(it) }, timer: () -> JSONObject = { timerReply() }) =
        WorkspaceContext.candidate(JSONObject(current), target, me, workspaces, snapshot, timer)
    private fun fails(block: () -> Any) = runCatching(block).exceptionOrNull()
    private fun ws(o: JSONObject) = o.getString("workspace")

    @Test fun selectionOrder() {
        val current = "{'workspace':'w2','first_workspace_request':{'key':'k'}}"
        val stored = pick(current, null)
        assertEquals(listOf("w2", "w2", "u1"), listOf(ws(stored), stored.getJSONObject("snapshot").getString("workspace_id"), stored.getJSONObject("me").getString("id")))
        // The timer reply holds a null timer, and first_workspace_request is dropped from the
        // result.
        assertTrue(stored.isNull("timer")); assertFalse(stored.has("first_workspace_request"))
        assertEquals("w1", pick(current, "w1").let(::ws))
        // A stored workspace that is no longer listed falls back to the first one.
        assertEquals("w1", pick("{'workspace':'gone'}", null).let(::ws))
        val messy = JSONArray().put("x").put(JSONObject().put("id", " ")).put(JSONObject().put("id", "w3"))
        // Non-object items and blank ids are skipped.
        assertEquals("w3", pick("{}", null, messy).let(::ws))
    }

    @Test fun requestedWorkspaceNeverFallsBack() {
        assertTrue(fails { pick("{'workspace':'w1'}", "w9") } is IllegalArgumentException)
        // Unlike the fresh sign-in case, this state has no auth, so an empty list is refused.
        assertTrue(fails { pick("{}", null, list()) } is IllegalStateException)
    }

    @Test fun freshSignInWithoutWorkspaces() {
        val boom: (String) -> JSONObject = { throw AssertionError() }
        // Both loaders throw, so passing shows neither is called when there are no workspaces.
        val out = pick("{'auth':{'token':'t','user_id':'u1'},'queue':[],'workspace':'old'}", null, list(), snapshot = boom, timer = { throw AssertionError() })
        assertEquals("", out.let(::ws)); assertEquals(0, out.getJSONArray("workspaces").length())
        assertEquals(0, out.getJSONObject("snapshot").length()); assertTrue(out.isNull("timer"))
        val queued = "{'auth':{'token':'t','user_id':'u1'},'me':{'id':'u1'},'queue':[{}]}"
        assertTrue(fails { pick(queued, null, list(), snapshot = boom) } is IllegalStateException)
    }

    @Test fun accountMismatchesAreRefused() {
        assertTrue(fails { pick("{}", null, me = JSONObject()) } is IllegalArgumentException)
        // A stored user or auth user other than me, paired here with queued work, is refused;
        // matching ones pass.
        assertTrue(fails { pick("{'me':{'id':'u2'},'queue':[{}]}", null) } is IllegalStateException)
        assertTrue(fails { pick("{'auth':{'token':'t','user_id':'u2'}}", null) } is IllegalStateException)
        assertEquals("w1", pick("{'me':{'id':'u1'},'queue':[{}],'auth':{'token':'t','user_id':'u1'}}", null).let(::ws))
    }

    @Test fun foreignDataIsRefused() {
        // Each case returns data for the wrong user or workspace, or a timer that is not an
        // object.
        val bad = listOf<() -> Any>(
            { pick("{}", null, snapshot = { snap(it, user = "u2") }) },
            { pick("{}", null, snapshot = { snap("w2") }) },
            { pick("{}", null, snapshot = { snap(it, entryUser = "u2") }) },
            { pick("{}", null, timer = { timerReply("u2") }) },
            { pick("{}", null, timer = { timerReply(timer = JSONObject("{'id':'t','user_id':'u2'}")) }) },
            { pick("{}", null, timer = { timerReply(timer = "t") }) },
        )
        bad.forEachIndexed { i, block -> assertTrue("case $i", fails(block) is IllegalArgumentException) }
        val own = pick("{}", null, timer = { timerReply(timer = JSONObject("{'id':'t','user_id':'u1'}")) })
        assertEquals("t", own.getJSONObject("timer").getString("id"))
        // A reply without a timer key gives no timer.
        assertTrue(pick("{}", null, timer = { JSONObject().put("user_id", "u1") }).isNull("timer"))
    }
}
