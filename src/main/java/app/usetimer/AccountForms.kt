/*
 * Checks account registration and recovery form input, builds the JSON bodies sent to the server,
 * and turns server replies and HTTP statuses into Notice values or user-facing text. Validation
 * returns a short code, or null when the input passes. Server outcomes produce a Notice carrying a
 * success flag, a code and, for server errors, text that is already built. noticeText() then maps
 * each code to its message. Error text is looked up in a fixed order: plan messages first, then
 * messages for specific server codes, then a message chosen by HTTP status alone.
 */
package app.usetimer

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Validation and outcome helpers return short codes such as "email" or "password_short", and
 * noticeText() turns them into text, so the codes on both sides must stay in step.
 */
object AccountForms {
    // Lowest password length accepted, also used when the server reports none.
    const val DEFAULT_PASSWORD_MINIMUM = 15

    // Only a rough shape check: one @ and no whitespace on either side.
    private val emailShape = Regex("^[^@\\s]+@[^@\\s]+$")
    /**
     * Matches NUL, newline, carriage return or tab anywhere in the string; it is used only to
     * reject display names.
     */
    private val control = Regex("[\\u0000\\n\\r\\t]")

    /**
     * The check runs on the trimmed value, so " a@b " passes while "a@b@c" fails the shape test.
     * Returns the code "email" on failure and null when the address is acceptable.
     */
    fun emailProblem(email: String): String? {
        val normalized = email.trim()
        return "email".takeIf {
            normalized.isEmpty() || normalized.length > 254 || !emailShape.matches(normalized)
        }
    }

    /**
     * A missing field yields 15, and lower values are raised to 15. For example, a server value of
     * 8 gives 15 and a value of 20 stays 20.
     */
    fun passwordMinimum(info: JSONObject) =
        info.optInt("password_minimum_characters", DEFAULT_PASSWORD_MINIMUM)
            .coerceAtLeast(DEFAULT_PASSWORD_MINIMUM)

    /**
     * Counts Unicode code points, so an emoji stored as a surrogate pair counts as 1 even though
     * its String length is 2.
     */
    fun codePoints(value: String) = value.codePointCount(0, value.length)

    /**
     * Checks run in a fixed order and only the first failing code is returned, so a bad email
     * hides every later problem. The minimum is floored at 15 again here, even if the caller
     * passes a smaller value.
     */
    fun registrationProblem(
        email: String,
        name: String,
        password: String,
        confirm: String,
        minimum: Int,
    ): String? {
        emailProblem(email)?.let { return it }
        val normalizedName = name.trim()
        // Only leading and trailing whitespace is trimmed, so inner spaces are allowed; the name
        // may be at most 200 code points long.
        if (normalizedName.isEmpty() || codePoints(normalizedName) > 200 || control.containsMatchIn(normalizedName)) return "name"
        // Length is counted in Unicode code points, not UTF-16 units.
        if (codePoints(password) < maxOf(minimum, DEFAULT_PASSWORD_MINIMUM)) return "password_short"
        // The cap is on UTF-8 bytes, not characters. 400 Hebrew letters at 2 bytes each make 800
        // bytes and pass, while 300 four-byte emoji make 1200 bytes and fail.
        if (password.toByteArray(Charsets.UTF_8).size > 1024) return "password_long"
        // The confirmation is compared only after the length checks, so a short password that
        // matches still reports "password_short".
        if (password != confirm) return "password_mismatch"
        return null
    }

    /**
     * Email and name are trimmed to match how registrationProblem checked them; the password is
     * sent exactly as typed.
     */
    @Throws(JSONException::class)
    fun registrationRequest(email: String, name: String, password: String): JSONObject =
        JSONObject()
            .put("email", email.trim())
            .put("display_name", name.trim())
            .put("password", password)

    /**
     * Trims the email the same way emailProblem does before it is sent.
     */
    @Throws(JSONException::class)
    fun recoveryRequest(email: String): JSONObject =
        JSONObject().put("email", email.trim())

    // Success needs 201, sign_in_required and a non-blank account id.
    fun registrationOutcome(status: Int, body: JSONObject): Notice =
        if (status == 201 && body.optBoolean("sign_in_required") && body.optString("id").isNotBlank())
            /**
             * Only the exact value "queued" selects the verification text. Any other value,
             * including a missing field, gives "registered_no_mail".
             */
            Notice(
                true,
                if (body.optString("email_verification_delivery") == "queued") "registered_verify" else "registered_no_mail",
            )
        else
            failure(status, body)

    /**
     * Only status 202 counts as success; a 200 or 201 reply is passed to failure().
     */
    fun recoveryOutcome(status: Int, body: JSONObject): Notice =
        if (status == 202) Notice(true, "recovery_requested") else failure(status, body)

    // Plan names are shown as-is in both languages.
    fun planRequiredMessage(body: JSONObject): String? {
        // A reply without an "error" object yields no plan message.
        val error = body.optJSONObject("error") ?: return null
        if (error.optString("code") != "PLAN_REQUIRED") return null
        // Any required_plan other than "team", including a missing one, is shown as Pro.
        val plan = if (error.optString("required_plan") == "team") "Team" else "Pro"
        return tr(
            "התכונה זמינה במסלול $plan. הנתונים הקיימים נשארים זמינים. לשדרוג: hours.example/account/plans.html",
            "This feature is available on the $plan plan. Existing data stays available. Upgrade: hours.example/account/plans.html",
        )
    }

    /**
     * The limit number is inserted into both texts unchanged.
     */
    fun timesheetLimitText(limit: Int): String = tr(
        "המסלול שלך כולל $limit הגשות של גיליון שעות בחודש, וכולן נוצלו החודש. אפשר עדיין ליצור טיוטות ולהגיש מחדש תקופה שנדחתה או נפתחה מחדש. להגשות ללא הגבלה: מסלול Pro או Team, hours.example/account/plans.html",
        "Your plan includes $limit timesheet submissions per calendar month, and this month’s are used. You can still create drafts and resubmit a rejected or reopened period. For unlimited submissions: the Pro or Team plan, hours.example/account/plans.html",
    )

    fun timesheetLimitMessage(body: JSONObject): String? {
        val error = body.optJSONObject("error") ?: return null
        if (error.optString("code") != "PLAN_LIMIT_TIMESHEETS") return null
        // Only a JSON number is accepted and it is truncated, so 2.9 becomes 2. A string such as
        // "3", zero or a negative value is dropped, and the text then uses 2.
        val limit = (error.opt("limit") as? Number)?.toInt()?.takeIf { it > 0 }
        return timesheetLimitText(limit ?: 2)
    }

    // A plan requirement takes precedence over the timesheet limit.
    fun planMessage(body: JSONObject) = planRequiredMessage(body) ?: timesheetLimitMessage(body)

    /**
     * Because this is a getter, a new map is built and every tr() call is evaluated again on each
     * lookup.
     */
    private val commonMessages: Map<String, String> get() = mapOf(
        "TIMER_CHANGED" to tr("הטיימר השתנה במכשיר אחר. רענן את הנתונים לפני פעולה נוספת.", "The timer changed on another device. Refresh the data before your next action."),
        "TIMER_ALREADY_RUNNING" to tr("כבר יש טיימר פעיל. ניתן לעצור אותו או לבחור החלפת טיימר.", "A timer is already running. You can stop it or choose to replace the timer."),
        "VERSION_MISMATCH" to tr("הרשומה השתנתה במקביל. הטיוטה נשמרה; טען את הרשומה מחדש לפני שמירה.", "The entry changed in the meantime. Your draft was kept; reload the entry before saving."),
        "RESOURCE_ARCHIVED" to tr("הפריט בארכיון. יש לשחזר אותו לפני שימוש בעבודה חדשה.", "This item is archived. Restore it before using it for new work."),
        "INVALID_RELATION" to tr("השיוך אינו תקין: בדוק שהמשימה שייכת לפרויקט ושכל הפריטים באותה סביבת עבודה.", "The assignment is not valid: check that the task belongs to the project and that all items are in the same workspace."),
        "DUPLICATE" to tr("כבר קיים פריט עם אותו שם או שיוך.", "An item with the same name or assignment already exists."),
        "STOP_FIRST" to tr("יש לעצור את הטיימר לפני מחיקתו.", "Stop the timer before deleting it."),
        "INVALID_TIME_RANGE" to tr("תאריך הסיום חייב להיות מאוחר מההתחלה בשנייה אחת לפחות.", "The end must be at least one second after the start."),
        "TIMESHEET_LOCKED" to tr("התקופה הוגשה או אושרה. פתח אותה מחדש עם סיבה לפני שינוי הזמן.", "These hours belong to a submitted or approved period. Reopen it with a reason before changing time."),
        "NOT_FOUND" to tr("הפריט לא נמצא או שכבר אינו זמין לך.", "The item was not found. It may have been deleted or you may not have access; refresh the data."),
    )

    // Server codes are resolved first; the HTTP status only picks a generic message.
    fun apiMessage(status: Int, body: JSONObject) =
        knownMessage(status, body) ?: genericMessage(status)

    /**
     * The order is plan messages, then two codes that count only with a matching status, then the
     * shared map keyed by code alone. With no error object the code is null; with no code field
     * optString gives an empty string. Neither is a key, so both end in null.
     */
    fun knownMessage(status: Int, body: JSONObject): String? {
        planMessage(body)?.let { return it }
        val code = body.optJSONObject("error")?.optString("code")
        // SESSION_EXPIRED with any status other than 401 is not in the shared map, so it falls
        // through to genericMessage.
        if (status == 401 && code == "SESSION_EXPIRED") return tr(
            "הכניסה פגה או בוטלה. התחבר מחדש דרך Fiduso; השינויים במכשיר נשמרים.",
            "Your sign-in has expired or was revoked. Sign in again through Fiduso; changes on this device are kept.",
        )
        if (status == 400 && code == "START_IN_FUTURE") return tr(
            "אי אפשר להפעיל טיימר שמתחיל בעתיד. בדוק את השעה במכשיר.",
            "A timer cannot start in the future. Check the time on this device.",
        )
        return commonMessages[code]
    }

    /**
     * Status 0 is the value userMessage passes for an IOException. Its default of -1 lands in the
     * else branch.
     */
    fun genericMessage(status: Int) = when (status) {
        0 -> tr("אין חיבור: עובדים מהמכשיר, והשינויים יסתנכרנו כשהחיבור יחזור.", "No connection: working from this device; changes will sync when the connection returns.")
        401 -> tr("הכניסה אינה בתוקף. התחבר מחדש דרך Fiduso; העבודה במכשיר נשמרה.", "Your sign-in is no longer valid. Sign in again through Fiduso; work on this device was kept.")
        403 -> tr("אין לחשבון הרשאה לבצע את הפעולה הזו.", "This account does not have permission to perform this action.")
        404 -> tr("הפריט לא נמצא או שכבר אינו זמין. רענן את הנתונים.", "The item was not found or is no longer available. Refresh the data.")
        // Status 409 and 412 share one text.
        409, 412 -> tr("המידע השתנה בשרת. רענן את הנתונים ונסה שוב.", "The data changed on the server. Refresh it and try again.")
        413 -> tr("הבקשה גדולה מדי. הקטן את הקובץ או את טווח הנתונים ונסה שוב.", "The request is too large. Reduce the file or data range and try again.")
        // Status 400 reaches this only when knownMessage found nothing, for example
        // START_IN_FUTURE without a 400 status.
        400, 422 -> tr("השרת לא יכול לקבל את הבקשה. בדוק את הפרטים ונסה שוב.", "The server could not accept this request. Check the details and try again.")
        429 -> tr("בוצעו יותר מדי ניסיונות. המתן מעט ונסה שוב.", "There were too many attempts. Wait a little and try again.")
        in 500..599 -> tr("שגיאת שרת זמנית. העבודה במכשיר נשמרה; נסה שוב מאוחר יותר.", "Temporary server error. Work on this device was kept; try again later.")
        else -> tr("הפעולה לא הושלמה. העבודה במכשיר נשמרה; נסה שוב.", "The action was not completed. Work on this device was kept; try again.")
    }

    // ApiFailure carries its own text; I/O failures read as a lost connection.
    fun userMessage(failure: Throwable, fallback: String = genericMessage(-1)) = when (failure) {
        is ApiFailure -> failure.userText
        is IOException -> genericMessage(0)
        else -> fallback
    }

    /**
     * A plan message gets its own code, "plan_required", and every other server failure uses
     * "localized". Both put the text in the Notice detail, which noticeText returns unchanged.
     * When the first check fails, knownMessage runs planMessage again, finds nothing, and goes on
     * to the code checks.
     */
    fun failure(status: Int, body: JSONObject): Notice =
        planMessage(body)?.let { Notice(false, "plan_required", it) }
            ?: knownMessage(status, body)?.let { Notice(false, "localized", it) }
            ?: Notice(false, "localized", genericMessage(status))

    /**
     * The minimum passed here appears only in the "password_short" text and is shown as given, not
     * floored at 15 the way registrationProblem does. Any code not listed, including a misspelled
     * one, gets the generic text in the else branch.
     */
    fun noticeText(notice: Notice, minimum: Int): String = when (notice.code) {
        "registered_verify" -> tr(
            "החשבון נוצר. אמת את כתובת הדואר דרך הקישור שנשלח אליך (הוא נפתח בדפדפן), ואז היכנס כאן.",
            "The account was created. Verify your email address through the link we sent you (it opens in the browser), then sign in here.",
        )
        "registered_no_mail" -> tr(
            "החשבון נוצר, אך השרת לא שלח דואר אימות. היכנס כאן; אימות הדואר יידרש מאוחר יותר בדף החשבון.",
            "The account was created, but the server did not send a verification email. Sign in here; email verification will be required later on the account page.",
        )
        "recovery_requested" -> tr(
            "אם קיים חשבון מתאים, נשלח אליו קישור לאיפוס. השלם את האיפוס בדפדפן ואז היכנס כאן. הסיסמה לא שונתה.",
            "If a matching account exists, a reset link was sent to it. Complete the reset in the browser, then sign in here. The password was not changed.",
        )
        "registration_closed" -> tr(
            "השרת אינו מאפשר רישום כרגע.",
            "The server does not allow registration right now.",
        )
        "email" -> tr(
            "הזן כתובת דואר תקינה.",
            "Enter a valid email address.",
        )
        "name" -> tr(
            "הזן שם תצוגה (עד 200 תווים).",
            "Enter a display name (up to 200 characters).",
        )
        "password_mismatch" -> tr(
            "הסיסמאות אינן תואמות.",
            "Passwords do not match.",
        )
        "password_short" -> tr(
            "הסיסמה חייבת לכלול לפחות $minimum תווים.",
            "The password must be at least $minimum characters.",
        )
        "password_long" -> tr(
            "הסיסמה ארוכה מדי (עד 1024 בתים).",
            "The password is too long (up to 1024 bytes).",
        )
        "plan_required" -> notice.detail
        // The detail text is already localized.
        "localized" -> notice.detail
        "transport" -> tr(
            "רישום ושחזור דורשים HTTPS או localhost.",
            "Registration and recovery require HTTPS or localhost.",
        )
        "network" -> tr(
            "השרת לא הגיב. דבר לא נשמר; נסה שוב.",
            "The server did not respond. Nothing was saved; try again.",
        )
        "storage" -> tr(
            "האחסון המאובטח עדיין לא נפתח.",
            "Secure storage is not open yet.",
        )
        "fiduso_start" -> tr(
            "לא ניתן היה להתחיל כניסה דרך Fiduso.",
            "Sign-in through Fiduso could not be started.",
        )
        "fiduso_opened" -> tr(
            "הדפדפן נפתח לאישור הכניסה. לאחר האישור חזור לכאן ובדוק את מצב הכניסה.",
            "The browser opened to approve the sign-in. After approving, come back here and check the sign-in status.",
        )
        "fiduso_pending" -> tr(
            "האישור עדיין ממתין בדפדפן. אשר שם ואז בדוק שוב כאן.",
            "Approval is still pending in the browser. Approve there, then check again here.",
        )
        "fiduso_cancelled" -> tr(
            "בקשת הכניסה המקומית בוטלה. העבודה המקומית לא השתנתה.",
            "The local sign-in request was cancelled. Local work did not change.",
        )
        "fiduso_expired" -> tr(
            "בקשת הכניסה פגה. בטל אותה והתחל בקשה חדשה.",
            "The sign-in request expired. Cancel it and start a new request.",
        )
        "fiduso_check" -> tr(
            "לא ניתן היה לאמת את הכניסה דרך Fiduso.",
            "Sign-in through Fiduso could not be verified.",
        )
        "fiduso_done" -> tr(
            "הכניסה דרך Fiduso הושלמה.",
            "Sign-in through Fiduso is complete.",
        )
        "server" -> tr(
            "השרת דחה את הבקשה.",
            "The server rejected the request.",
        )
        else -> tr(
            "הפעולה לא הושלמה. נסה שוב.",
            "The action was not completed. Try again.",
        )
    }
}
