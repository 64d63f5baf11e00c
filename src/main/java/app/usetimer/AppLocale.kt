package app.usetimer

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/** Per-app language: held by the system on API 33+, otherwise in shared preferences. */
object AppLocale {
    private const val PREFS = "usetimer_ui"
    private const val KEY = "language"

    /** The explicitly chosen language tag, or null to follow the system. */
    fun choice(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val locales = context.getSystemService(LocaleManager::class.java)?.applicationLocales
            // Only the first app locale counts, and it is passed through I18n.fromTag so an
            // AppLanguage tag comes back. An empty list means follow the system.
            return locales?.takeIf { !it.isEmpty }?.get(0)?.language?.let { I18n.fromTag(it).tag }
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.let { I18n.fromTag(it).tag }
    }

    /** The active language: explicit choice, else the device's first one. */
    fun sync(context: Context): AppLanguage {
        // System resources ignore the per-app override, so this is the device's own first
        // language.
        val system = Resources.getSystem().configuration.locales[0]?.language
        val language = I18n.fromTag(choice(context) ?: system)
        I18n.language = language
        return language
    }

    /** Applies the chosen language to a context before any UI is inflated. */
    fun wrap(base: Context): Context {
        // On API 33+ the system applies the per-app locale itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = choice(base) ?: return base
        // Copied so the base context's configuration is left untouched.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(configuration)
    }

    /** Persists the choice (null = follow the system) and refreshes the UI. */
    fun choose(activity: Activity, tag: String?) {
        // Normalised to an AppLanguage tag before it is stored.
        val safe = tag?.let { I18n.fromTag(it).tag }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java)?.applicationLocales =
                if (safe == null) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(safe)
        } else {
            val editor = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            if (safe == null) editor.remove(KEY) else editor.putString(KEY, safe)
            // Written synchronously so wrap() in the recreated activity reads the new value.
            editor.commit()
            // Updates I18n before recreating so tr() text matches the new locale.
            sync(activity)
            activity.recreate()
        }
    }
}
