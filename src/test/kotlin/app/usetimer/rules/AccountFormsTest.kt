/*
 * Exercises AccountForms, which validates account form input, builds request bodies and turns
 * server replies into Notice values and their text. Each test pins I18n to English and puts the
 * earlier language back afterwards, because several assertions compare literal English strings.
 * The validation tests fix the order in which problems are reported. The reply tests show that
 * only the exact success status and fields count as success. Every other reply falls back to a
 * localized message chosen by error code or by status.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountFormsTest {
    private val F = AccountForms
    /**
     * JUnit builds a new instance for each test, so this captures the language active before that
     * test and restore puts it back.
     */
    private val before = I18n.language
    @Before fun english() { I18n.language = AppLanguage.EN }
    @After fun restore() { I18n.language = before }
    private val emoji = "\uD83D\uDE00"
    /**
     * The extra text is spliced in raw after the code, so callers must start it with a comma.
     */
    private fun err(code: String, extra: String = "") = JSONObject("{'error':{'code':'$code'$extra}}")
    /**
     * The defaults describe a valid form with a 15-character password, so each case changes one
     * argument to isolate one problem.
     */
    private fun problem(email: String = "a@b.c", name: String = "Dana", password: String = "p".repeat(15), confirm: String = password, minimum: Int = 15) =
        F.registrationProblem(email, name, password, confirm, minimum)

    @Test fun emailShapeAndLength() {
        assertNull(F.emailProblem("  a@b.c  "))
        // Surrounding spaces are trimmed first, as the line above shows. Here "a@" plus 252
        // letters is 254 characters and passes, while one more letter fails.
        assertNull(F.emailProblem("a@" + "b".repeat(252)))
        for (bad in listOf(" ", "a b@c", "a@b@c", "ab.c", "a@" + "b".repeat(253)))
            assertEquals(bad, "email", F.emailProblem(bad))
    }

    @Test fun passwordMinimumNeverBelowDefault() {
        assertEquals(listOf(15, 15, 20, 15), listOf("{}", "{'password_minimum_characters':8}", "{'password_minimum_characters':20}", "{'password_minimum_characters':'x'}")
            .map { F.passwordMinimum(JSONObject(it)) })
    }

    @Test fun registrationProblemsInOrder() {
        // Email is reported first even though the name and password are also invalid.
        assertEquals("email", problem(email = "bad", name = " ", password = "x"))
        for (name in listOf(" ", "a".repeat(201), "a\tb")) assertEquals("name", problem(name = name))
        // Name length counts code points after trimming: 200 emoji are 400 UTF-16 chars and still
        // pass.
        assertNull(problem(name = " " + emoji.repeat(200) + " "))
        // Too short is reported before the mismatch with the confirmation.
        assertEquals("password_short", problem(password = "p".repeat(14), confirm = "other"))
        assertEquals("password_short", problem(password = emoji.repeat(14)))
        // The password is not trimmed: 11 letters plus 4 spaces reach the 15 minimum.
        assertNull(problem(password = "  " + "p".repeat(11) + "  "))
        assertEquals("password_short", problem(password = "p".repeat(19), minimum = 20))
        // A minimum of 10 is raised to the default 15, so 14 characters still fail.
        assertEquals("password_short", problem(password = "p".repeat(14), minimum = 10))
        // The upper bound is not counted in code points: 300 emoji (1200 UTF-8 bytes) fail while
        // 1024 ASCII letters pass.
        assertEquals("password_long", problem(password = emoji.repeat(300)))
        assertNull(problem(password = "p".repeat(1024)))
        assertEquals("password_long", problem(password = "p".repeat(1025)))
        assertEquals("password_mismatch", problem(confirm = "q".repeat(15)))
    }

    @Test fun requestsTrimAllButThePassword() {
        val body = F.registrationRequest(" a@b.c ", " Dana ", " secret ")
        // Email and display name are trimmed, but the password keeps its spaces.
        assertEquals(listOf("a@b.c", "Dana", " secret "), listOf("email", "display_name", "password").map(body::getString))
        assertEquals("a@b.c", F.recoveryRequest(" a@b.c\n").getString("email"))
    }

    @Test fun outcomesNeedTheirExactSuccessReply() {
        val ok = "{'sign_in_required':true,'id':'u1'"
        // Success needs status 201, sign_in_required true and an id. A queued verification
        // delivery picks the verify notice; 200 or a missing field gives a localized failure.
        val cases = listOf(201 to "$ok,'email_verification_delivery':'queued'}", 201 to "$ok}", 200 to "$ok}", 201 to "{'sign_in_required':true}", 201 to "{'id':'u1'}")
        assertEquals(listOf("registered_verify", "registered_no_mail", "localized", "localized", "localized"), cases.map { F.registrationOutcome(it.first, JSONObject(it.second)).code })
        // Recovery succeeds only on 202; a 200 reply gets the generic text for 200.
        assertEquals(Notice(true, "recovery_requested"), F.recoveryOutcome(202, JSONObject()))
        assertEquals(Notice(false, "localized", F.genericMessage(200)), F.recoveryOutcome(200, JSONObject()))
        assertEquals("An item with the same name or assignment already exists.", F.registrationOutcome(409, err("DUPLICATE")).detail)
    }

    @Test fun failurePrefersPlanThenCode() {
        // The plan named in required_plan appears in the text. Without it, the next line shows the
        // text names the Pro plan.
        val team = F.failure(403, err("PLAN_REQUIRED", ",'required_plan':'team'"))
        assertEquals("plan_required", team.code); assertTrue(team.detail.contains("Team plan"))
        assertTrue(F.failure(403, err("PLAN_REQUIRED")).detail.contains("Pro plan"))
        assertTrue(F.failure(409, err("PLAN_LIMIT_TIMESHEETS", ",'limit':3")).detail.contains("includes 3 timesheet"))
        // A fractional, quoted or zero limit each yields 2 in the message.
        for (limit in listOf("2.9", "'3'", "0")) assertTrue(F.failure(409, err("PLAN_LIMIT_TIMESHEETS", ",'limit':$limit")).detail.contains("includes 2 timesheet"))
        // SESSION_EXPIRED and START_IN_FUTURE get their own text only with 401 and 400
        // respectively, while INVALID_TIME_RANGE gets its text even with 500.
        assertTrue(F.apiMessage(401, err("SESSION_EXPIRED")).contains("expired or was revoked"))
        assertEquals(F.genericMessage(403), F.apiMessage(403, err("SESSION_EXPIRED")))
        assertTrue(F.apiMessage(400, err("START_IN_FUTURE")).contains("in the future"))
        assertEquals(F.genericMessage(422), F.apiMessage(422, err("START_IN_FUTURE")))
        assertTrue(F.apiMessage(500, err("INVALID_TIME_RANGE")).contains("one second after"))
        // An unrecognised code falls back to the generic message for the status.
        assertEquals(Notice(false, "localized", F.genericMessage(503)), F.failure(503, err("SOMETHING_NEW")))
    }

    @Test fun genericMessageByStatus() {
        val g = listOf(0, 401, 403, 404, 409, 413, 400, 429, 500, -1).map(F::genericMessage)
        // The ten sample statuses give ten distinct texts, and status 0 means no connection.
        assertEquals(10, g.toSet().size); assertTrue(g[0].startsWith("No connection"))
        // Other statuses share a group's text: 412 with 409, 422 with 400, 599 with 500, and 600
        // with the -1 fallback.
        assertEquals(listOf(g[4], g[6], g[8], g[9]), listOf(412, 422, 599, 600).map(F::genericMessage))
    }

    @Test fun userMessageByFailureKind() {
        // An ApiFailure shows its own message, an IOException the no-connection text, and any
        // other exception the caller's fallback. With no fallback, the next line shows the -1 text
        // is used.
        assertEquals(listOf("shown", F.genericMessage(0), "fallback"), listOf(ApiFailure(500, "shown"), IOException(), IllegalStateException()).map { F.userMessage(it, "fallback") })
        assertEquals(F.genericMessage(-1), F.userMessage(RuntimeException()))
    }

    @Test fun everyCodeTheFormsProduceHasItsOwnText() {
        // The text for an unknown code is the baseline that every known code must differ from.
        val generic = F.noticeText(Notice(false, "no_such_code"), 15)
        for (code in listOf("email", "name", "password_short", "password_long", "password_mismatch", "registered_verify", "registered_no_mail", "recovery_requested"))
            assertNotEquals(code, generic, F.noticeText(Notice(false, code), 15))
        // The password_short text includes the minimum that is passed in.
        assertTrue(F.noticeText(Notice(false, "password_short"), 21).contains("21"))
        // For localized and plan_required, the stored detail is shown verbatim.
        assertEquals("detail", F.noticeText(Notice(false, "localized", "detail"), 15))
        assertEquals("plan", F.noticeText(Notice(false, "plan_required", "plan"), 15))
    }
}
