/*
 * Checks how AccountAccess.from classifies a stored state: a true session_expired flag decides
 * first, and otherwise a non-blank auth token means signed in.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountAccessTest {
    @Test fun expiryWinsThenTokenDecides() {
        assertEquals(AccountAccess.SESSION_EXPIRED, AccountAccess.from(JSONObject("{'session_expired':true,'auth':{'token':'t'}}")))
        assertEquals(AccountAccess.SIGNED_IN, AccountAccess.from(JSONObject("{'session_expired':false,'auth':{'token':'t'}}")))
        // A token of only spaces counts as no token at all.
        assertEquals(AccountAccess.NEVER_SIGNED_IN, AccountAccess.from(JSONObject("{'auth':{'token':'  '}}")))
    }
}
