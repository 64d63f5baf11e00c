/*
 * Tests FirstWorkspace, which decides when a signed-in user with no workspace must create one and
 * checks the name. It builds an idempotent create request whose key is stored under PENDING and
 * reused while the body stays the same. keepKey decides whether that key survives a failed send.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirstWorkspaceTest {
    private val W = FirstWorkspace
    /**
     * This root is the one state where a first workspace is needed; each change below breaks one
     * condition.
     */
    private fun root() = JSONObject("{'auth':{'token':'t'},'me':{'id':'u1'},'workspaces':[],'workspace':'','queue':[]}")

    @Test fun neededOnlyWithAnEmptyLoadedList() {
        assertTrue(W.needed(root()))
        val changes = listOf<(JSONObject) -> Unit>(
            { it.put("signed_out", true) }, { it.put("session_expired", true) }, { it.getJSONObject("auth").put("token", " ") },
            { it.remove("me") }, { it.remove("workspaces") }, { it.getJSONArray("workspaces").put(JSONObject().put("id", "w1")) },
            { it.put("workspace", "w1") }, { it.getJSONArray("queue").put(JSONObject()) },
        )
        // Each change alone must make needed false.
        changes.forEachIndexed { i, change -> assertFalse("case $i", W.needed(root().also(change))) }
    }

    @Test fun nameMustBeOneLineOf1To200CodePoints() {
        // Length counts code points after trimming, so 200 emoji pass.
        for (ok in listOf(" Home ", "\uD83D\uDE00".repeat(200), "a".repeat(200))) assertNull(ok, W.nameProblem(ok))
        for (bad in listOf("   ", "a".repeat(201), "a\nb")) assertNotNull(bad, W.nameProblem(bad))
    }

    @Test fun requestKeepsItsKeyOnlyForTheSameBody() {
        val first = W.request(JSONObject(), " Home ", " ")
        val body = first.getJSONObject("body")
        // The name is trimmed, and a blank timezone is replaced by the default timezone and
        // currency shown.
        assertEquals(listOf("Home", "Asia/Jerusalem", "ILS"), listOf("name", "timezone", "default_currency").map(body::getString))
        assertTrue(first.getString("key").matches(Regex("[0-9a-f-]{36}")))
        val stored = JSONObject().put(W.PENDING, first)
        // The same trimmed name and timezone reuse the stored key, while a different name or
        // timezone gets a new key.
        assertEquals(first.getString("key"), W.request(stored, "Home", "Asia/Jerusalem").getString("key"))
        assertNotEquals(first.getString("key"), W.request(stored, "Work", "Asia/Jerusalem").getString("key"))
        assertNotEquals(first.getString("key"), W.request(stored, "Home", "Europe/Paris").getString("key"))
        // An invalid name throws even when a request is already stored.
        assertTrue(runCatching { W.request(stored, "a\nb", "UTC") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun keyIsKeptOnlyAfterNoReplyOrServerError() {
        // The key is kept only when there was no reply (status 0) or a 5xx status; 4xx and success
        // drop it.
        assertEquals(listOf(true, true, true, false, false, false), listOf(0, 500, 503, 499, 409, 201).map(W::keepKey))
    }
}
