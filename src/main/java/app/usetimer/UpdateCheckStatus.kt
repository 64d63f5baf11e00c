/*
 * Maps each update-check state to a user-facing line; only LATEST embeds the passed version name.
 */
package app.usetimer

enum class UpdateCheckStatus {
    IDLE,
    CHECKING,
    LATEST,
    FAILED;

    fun message(versionName: String) = when (this) {
        // IDLE yields null, so no message shows before any check.
        IDLE -> null
        CHECKING -> tr("בודק אם יש עדכון…", "Checking for updates…")
        LATEST -> tr("מותקנת הגרסה העדכנית ביותר ($versionName).", "You have the latest version ($versionName).")
        FAILED -> tr("לא ניתן לבדוק כעת. נסה שוב מאוחר יותר.", "Could not check now. Try again later.")
    }
}
