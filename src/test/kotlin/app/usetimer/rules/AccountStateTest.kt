/*
 * Covers AccountState, which derives a new state JSONObject from the current one for login,
 * reauthentication and logout, then hands it to a save callback. The refused helper runs an
 * operation with a callback that records any save, returns what was thrown, and asserts nothing
 * was saved, so every refusal must happen before persistence. The held helper builds an expired
 * session with one pending queue item, where me.id is the uppercase form of auth.user_id.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountStateTest {
    private val A = AccountState
    private val user = "0a1b2c3d-0000-4000-8000-00000000abcd"
    private val session = "11111111-2222-4333-8444-555555555555"
    private val token = "t".repeat(32)
    private fun reply(u: String = user, s: String = session, t: String = token) =
        JSONObject().put("session", JSONObject().put("id", s).put("user_id", u)).put("session_token", t)
    private fun keys(o: JSONObject) = o.keys().asSequence().toSet()
    private fun refused(block: ((JSONObject) -> Unit) -> Any): Throwable? {
        var saved = false
        return runCatching { block { saved = true } }.exceptionOrNull().also { assertFalse(saved) }
    }
    private fun held(queue: String = "[{'status':'pending'}]", extra: String = "") =
        JSONObject("{'server':'https://s','device':'d','session_expired':true,'queue':$queue,'me':{'id':'${user.uppercase()}'},'auth':{'user_id':'$user','token':'old'}$extra}")

    @Test fun secureOrigin() {
        // Any host passes over https, but plain http passes only for localhost and loopback
        // addresses.
        for (ok in listOf("https://hours.example", "http://localhost:8080", "http://127.0.0.1", "http://[::1]:8080"))
            assertTrue(ok, A.secureOrigin(ok))
        // These fail: a LAN address over http, a loopback prefix inside a longer host, userinfo, a
        // query, a fragment, another scheme, a missing scheme and a space.
        for (bad in listOf("http://192.168.1.2", "http://127.0.0.1.example.com", "https://u@h.example", "https://h.example?x",
            "https://h.example#f", "ftp://localhost", "localhost", "http://exa mple"))
            assertFalse(bad, A.secureOrigin(bad))
    }

    @Test fun loginKeepsOnlyServerAndDevice() {
        val current = JSONObject("{'server':'https://s','device':'d','queue':[],'workspace':'w1','snapshot':{},'me':{'id':'old'},'signed_out':true}")
        var saved: JSONObject? = null
        val next = A.login(current, reply()) { saved = it }
        assertSame(next, saved)
        // Only server, device and queue survive from the old state, then signed_out, me and auth
        // are written; workspace, snapshot and the old me are dropped.
        assertEquals(setOf("server", "device", "queue", "signed_out", "me", "auth"), keys(next))
        assertFalse(next.getBoolean("signed_out"))
        assertEquals(user, next.getJSONObject("me").getString("id"))
        val auth = next.getJSONObject("auth")
        assertEquals(listOf(token, session, user), listOf("token", "session_id", "user_id").map(auth::getString))
        assertEquals(AccountAccess.SIGNED_IN, AccountAccess.from(next))
    }

    @Test fun loginRefusals() {
        val empty = JSONObject("{'server':'https://s','device':'d'}")
        // Login over a non-empty queue throws IllegalStateException, so queued work is not carried
        // into a new login.
        assertTrue(refused { A.login(JSONObject("{'server':'s','device':'d','queue':[1]}"), reply(), it) } is IllegalStateException)
        // These fail: a session id that is not UUID shaped, a user id with a slash, and tokens of
        // 31 or 4097 characters or containing a space.
        for (bad in listOf(reply(s = "session-1"), reply(u = "$user/x"), reply(t = "t".repeat(31)), reply(t = "t".repeat(4097)), reply(t = "t".repeat(20) + " " + "t".repeat(20))))
            assertTrue(refused { A.login(empty, bad, it) } is IllegalArgumentException)
    }

    @Test fun reauthenticateKeepsQueuedWork() {
        val current = held()
        // The reply's uppercase user id still matches the stored lowercase one.
        val next = A.reauthenticate(current, reply(u = user.uppercase(), t = "n".repeat(40))) {}
        assertEquals(1, next.getJSONArray("queue").length())
        // session_expired is removed rather than set to false.
        assertFalse(next.has("session_expired")); assertFalse(next.getBoolean("signed_out"))
        assertEquals("session", next.getJSONObject("me").getString("auth_mode"))
        val auth = next.getJSONObject("auth")
        assertEquals(listOf(user.uppercase(), session, "n".repeat(40)), listOf("user_id", "session_id", "token").map(auth::getString))
        assertEquals(AccountAccess.SIGNED_IN, AccountAccess.from(next))
        // The input state is left unchanged: its expiry flag and old token remain.
        assertTrue(current.has("session_expired")); assertEquals("old", current.getJSONObject("auth").getString("token"))
    }

    @Test fun reauthenticateRefusesAnotherOwner() {
        val other = "0a1b2c3d-0000-4000-8000-00000000ffff"
        // Each pair is refused: another user, a short token, a signed-out state, a missing queue,
        // and a stored auth user that differs from me.id.
        for (case in listOf(held() to reply(u = other), held() to reply(t = "short"), held(extra = ",'signed_out':true") to reply(),
            held().apply { remove("queue") } to reply(),
            held().apply { getJSONObject("auth").put("user_id", other) } to reply()))
            assertTrue(refused { A.reauthenticate(case.first, case.second, it) } is IllegalArgumentException)
    }

    @Test fun logoutForgetsTheAccount() {
        // Logout throws while the queue still holds work; with an empty queue, only the keys below
        // remain.
        assertTrue(refused { A.logout(held(), it) } is IllegalStateException)
        val next = A.logout(held("[]")) {}
        assertEquals(setOf("server", "device", "queue", "signed_out"), keys(next))
        assertTrue(next.getBoolean("signed_out"))
        assertEquals(AccountAccess.NEVER_SIGNED_IN, AccountAccess.from(next))
    }
}
