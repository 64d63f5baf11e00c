package app.usetimer

/**
 * One dependency-free translation point (no i18n framework). Every English UI
 * string is an adjacent `tr(he, en)` argument.
 */

/** Returns [en] when the app language is English, otherwise [he]. */
fun tr(he: String, en: String): String = if (I18n.english) en else he

object I18n {

    /**
     * Volatile so a language change on one thread is seen by tr calls on others.
     */
    @Volatile
    var language: AppLanguage = AppLanguage.HE

    val english: Boolean get() = language == AppLanguage.EN

    /**
     * Decide the language from a language tag: Hebrew when the PRIMARY subtag is
     * `he` or `iw`, otherwise English.
     */
    fun fromTag(tag: String?): AppLanguage {
        // "he-IL" and "iw_IL" both give a Hebrew primary tag. A null tag gives null here and so
        // English.
        val primary = tag?.trim()?.lowercase()?.substringBefore('-')?.substringBefore('_')
        return if (primary == "he" || primary == "iw") AppLanguage.HE else AppLanguage.EN
    }
}
